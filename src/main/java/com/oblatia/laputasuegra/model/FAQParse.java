package com.oblatia.laputasuegra.model;

import com.parse.ParseClassName;
import com.parse.ParseObject;

/**
 * Representa una pregunta frecuente de la plataforma
 */
@ParseClassName("FAQ")
public class FAQParse extends ParseObject {
    // values
    // field names
    public static final String FIELD_QUESTION = "question";
    public static final String FIELD_ANSWER = "answer";
    public static final String FIELD_ACTIVE = "active";
    public static final String FIELD_ORDER = "order";

    // constructors
    public FAQParse() {
        // A default constructor is required.
    }

    // getters i setters
    public String getFieldQuestion() {
        // The question is stored as a list and only the first element is used. An empty or missing
        // list throws here.
        return (String) getList(FIELD_QUESTION).get(0);
    }

    /**
     * Same rule as the question: only element 0 of the stored list is read.
     */
    public String getFieldAnswer() {
        return (String) getList(FIELD_ANSWER).get(0);
    }


}
