/*
 * Draws a two-part pie in a square that fits the canvas's shorter side. It fills a full disc in
 * colorPrimary and then covers it with a white wedge whose size is White/(Black+White). The
 * rendered pixels are kept from the drawing cache so that a touch can look up the color under the
 * finger. Only the two-argument constructor sets the counts; the one-argument one leaves both at
 * zero.
 */
package com.oblatia.laputasuegra.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.oblatia.laputasuegra.R;

public class AnswersPieChart extends View {

	Bitmap bitmap;
	float Black = 0;
	float White = 0;


	public AnswersPieChart(Context context) {
		super(context);setDrawingCacheEnabled(true);


	}
	/**
	 * black and white are counts for the two portions; only their ratio matters.
	 */
	public AnswersPieChart(Context context,float black, float white) {
		super(context);
		Black=black;
		White=white;
		setDrawingCacheEnabled(true);

	}


	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		RectF rectF;
		// The square starts at the origin with a side equal to the shorter dimension, so the pie
		// sits at the top-left.
		if(canvas.getHeight()>canvas.getWidth()){ //esto define donde termina
			rectF  = new RectF(0, 0, canvas.getWidth(), canvas.getWidth());
		}else{
			rectF  = new RectF(0, 0, canvas.getHeight(), canvas.getHeight());
		}

		float total =Black+White;
		// A negative sweep runs counter-clockwise from 90° (the bottom). For example, Black 3 and
		// White 1 give -360 × 0.25 = -90°, a quarter. With both counts zero the ratio is 0/0,
		// which is NaN.
		float whiteSweep=-360 * (White/total);


		Paint backgroundPaint = new Paint();//el fondo de color
		backgroundPaint.setFlags(Paint.ANTI_ALIAS_FLAG);

		backgroundPaint.setColor(ContextCompat.getColor(getContext(), R.color.colorPrimary));
		backgroundPaint.setStyle(Paint.Style.FILL);

		// This full disc is the dark portion; whatever the white wedge does not cover shows as
		// colorPrimary.
		canvas.drawArc(rectF, 90, 360.0f, true, backgroundPaint);


		Paint whitePaint = new Paint();//porción blanca
		whitePaint.setFlags(Paint.ANTI_ALIAS_FLAG);

		whitePaint.setColor(Color.WHITE);
		whitePaint.setStyle(Paint.Style.FILL);

		canvas.drawArc(rectF, 90, whiteSweep, true, whitePaint);



		// guardar en cache de pixeles
		bitmap=getDrawingCache(true);


	}



	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Touch coordinates are view pixels and index directly into the bitmap captured in the
		// last onDraw.
		int pixel=bitmap.getPixel((int)event.getX(),(int)event.getY());
		Log.d(null,"touchevent color is "+pixel);


		Log.d(null,"is matching");
		if (pixel==Color.YELLOW) {
			Toast.makeText(getContext(), "You Touched Yellow", Toast.LENGTH_SHORT).show();
		}
		if (pixel==Color.CYAN) {
			Toast.makeText(getContext(), "You Touched Cyan", Toast.LENGTH_SHORT).show();
		}
		if (pixel==Color.BLUE) {
			Toast.makeText(getContext(), "You Touched Blue", Toast.LENGTH_SHORT).show();
		}

		return super.onTouchEvent(event);
	}
}
