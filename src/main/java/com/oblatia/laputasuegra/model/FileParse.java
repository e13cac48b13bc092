package com.oblatia.laputasuegra.model;

import android.app.Activity;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Toast;

import com.github.lzyzsd.circleprogress.DonutProgress;
import com.oblatia.laputasuegra.R;
import com.oblatia.laputasuegra.activity.wall.WallEndlessAdapter;
import com.oblatia.laputasuegra.base.Session;
import com.oblatia.laputasuegra.manager.MultimediaManager;
import com.oblatia.laputasuegra.manager.ParseManager;
import com.parse.ParseClassName;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Modelo para los archivos subidos a la plataforma
 */
@ParseClassName("File")
public class FileParse extends ParseObject {
    // values
    public enum DownloadState {
        /**
         * NOT_CHECKED is the initial state and means the local cache has not been checked yet;
         * getDownloadState resolves it lazily.
         */
        NOT_CHECKED, CLOUD, DOWNLOADING, DOWNLOADED, UPLOADING, UPLOAD_PENDING
    }

    // field names
    public static final String FIELD_AWSS3_FILE = "AWSS3_file";
    public static final String FIELD_TYPE = "type";
    public static final String FIELD_USER_PARSE = "user";
    public static final String FIELD_WEDDING_PARSE = "wedding";
    public static final String FIELD_WEDDING_USER_PARSE = "wedding_user";
    public static final String FIELD_DEMO = "demo";
    public static final String FIELD_PUBLIC = "public";
    public static final String FIELD_TEXT = "text";
    public static final String FIELD_SIZE = "size";

    // file types
    public static final String FILE_TYPE_TEXT = "t";
    public static final String FILE_TYPE_VIDEO = "v";
    public static final String FILE_TYPE_IMAGE = "i";

    // fields
    private ActivityParse likedByUser = null;
    private List<ActivityParse> likes;
    private List<ActivityParse> comments;
    private DownloadState downloadState = DownloadState.NOT_CHECKED;
    private String uriToUpload;
    private long bytesTransferred = 0;
    private DonutProgress progressBar = null;
    private File localFile = null;
    private File coverLocalFile;
    private boolean loadingActivities;
    private Activity mActivity;


    public void setActivity(Activity activity) {
        mActivity = activity;
    }

    // constructor
    public FileParse() {
        // A default constructor is required.
    }

    public FileParse(WeddingUserParse weddingUser, UserParse user, WeddingParse wedding) {
        put(FIELD_WEDDING_USER_PARSE, weddingUser);
        put(FIELD_USER_PARSE, user);
        put(FIELD_WEDDING_PARSE, wedding);
    }

    // getters i setters
    /**
     * Obtiene el archivo local
     *
     * @return El archivo local
     */
    public File getLocalFile() {
        return localFile;
    }

    /**
     * Establece el archivo local
     *
     * @param localFile Archivo local
     */
    public void setLocalFile(File localFile) {
        this.localFile = localFile;
    }

    /**
     * Establece el archivo local de la portada
     *
     * @param coverLocalFile Archivo
     */
    public void setCoverLocalFile(File coverLocalFile) {
        this.coverLocalFile = coverLocalFile;
    }


    /**
     * Obtiene el archivo local de la portada
     *
     * @return El archivo local de la portada
     */
    public File getCoverLocalFile() {
        return coverLocalFile;
    }

    /**
     * Realiza una actualización de la barra de progreso
     */
    public void updateProgressBar() {
        // mActivity must be set first (uploadToAmazon sets it), otherwise this throws. The view is
        // only touched on the UI thread.
        mActivity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (progressBar != null) {
                    // Percentage of bytes sent over the stored size. For example, 512 of 2048
                    // bytes gives 25. If the size is 0 the float division gives Infinity or NaN
                    // before the cast.
                    progressBar.setProgress((int) ((float) bytesTransferred / (float) getSize() * 100));
                }

            }
        });
    }

    /**
     * Completa la barra de progreso
     */
    public void endProgressBar() {
        if (progressBar != null) {
            progressBar.setProgress(100);
        }
    }

    /**
     * Establece la barra de progreso de actualización
     *
     * @param progressBar Barra de progreso de actualización
     */
    public void setProgressBar(DonutProgress progressBar) {
        this.progressBar = progressBar;
        // The bar becomes visible as soon as it is attached, so progressBar must not be null.
        progressBar.setVisibility(View.VISIBLE);
    }

    /**
     * Obtiene los Bytes transferidos
     *
     * @return Bytes transferidos
     */
    public long getBytesTransferred() {
        return bytesTransferred;
    }

    /**
     * Establece los Bytes transferidos del archivo
     *
     * @param val Valor
     */
    public void setBytesTransferred(long val) {
        bytesTransferred = val;
    }

    /**
     * Indica si es público
     *
     * @return True en caso de serlo
     */
    public boolean isPublic() {
        return getBoolean(FIELD_PUBLIC);
    }

    /**
     * Establece público o no
     *
     * @param val True para establecer público
     */
    public void setPublic(Boolean val) {
        put(FIELD_PUBLIC, val);
    }

    /**
     * Establece el like del usuario sobre este archivo
     *
     * @param likedByUser Actividad del like
     */
    public void setLikedByUser(ActivityParse likedByUser) {
        this.likedByUser = likedByUser;
    }

    /**
     * Indica la URL de descarga de S3
     *
     * @return URL de descarga
     */
    public String getAWSS3file() {
        return getString(FIELD_AWSS3_FILE);
    }

    /**
     * Obtiene el nombre del archivo
     *
     * @return Nombre del archivo
     */
    public String getNameForLocalStorage() {
        // The local name is the part after the last '/'. For example, ".../media/abc.jpg" becomes
        // "abc.jpg". A string with no '/' is returned whole; a null field throws.
        return getAWSS3file().substring(getAWSS3file().lastIndexOf("/") + 1,
                getAWSS3file().length());
    }

    /**
     * Establece el nombre del archivo de S3
     *
     * @param AWSS3file URL en S3
     */
    public void setAWSS3file(String AWSS3file) {
        // Only the relative key is kept for upload, while the field stores the full bucket URL.
        // getNameForLocalStorage depends on that prefix ending in '/'.
        put(FIELD_AWSS3_FILE, System.getProperty("laputa.s3.bucketUrl", "https://s3-eu-west-1.amazonaws.com/sample-media-bucket/") + AWSS3file);
        this.uriToUpload = AWSS3file;
    }

    /**
     * Obtiene la URL a la cual subir
     *
     * @return La URL a la cual subir
     */
    public String getUriToUpload() {
        return this.uriToUpload;
    }

    /**
     * Obtiene el tamaño
     *
     * @return El tamaño
     */
    public long getSize() {
        return getLong(FIELD_SIZE);
    }

    /**
     * Establece el tamaño
     *
     * @param size Tamaño a establecer
     */
    public void setSize(long size) {
        put(FIELD_SIZE, size);
    }

    /**
     * Establece Demo a false
     */
    public void setDemoFalse() {
        put(FIELD_DEMO, false);
    }

    /**
     * Obtiene el texto del archivo
     *
     * @return El texto del archivo
     */
    public String getText() {
        return getString(FIELD_TEXT);
    }

    /**
     * Establece el texto del archivo
     *
     * @param text Texto a establecer
     */
    public void setText(String text) {
        put(FIELD_TEXT, text);
    }

    /**
     * Establece el tipo
     *
     * @param type Tipo a establecer
     */
    public void setType(String type) {
        put(FIELD_TYPE, type);
    }

    /**
     * Indica si es un archivo de texto
     *
     * @return True en caso de serlo
     */
    public boolean isText() {
        // These checks compare against the FILE_TYPE_ constants ignoring case. A missing type
        // throws a NullPointerException.
        return getString(FIELD_TYPE).compareToIgnoreCase(FILE_TYPE_TEXT) == 0;
    }

    /**
     * Indica si es un video
     *
     * @return True en caso de serlo
     */
    public boolean isVideo() {
        return getString(FIELD_TYPE).compareToIgnoreCase(FILE_TYPE_VIDEO) == 0;
    }

    /**
     * Indica si es una imagen
     *
     * @return True en caso de serlo
     */
    public boolean isImage() {
        return getString(FIELD_TYPE).compareToIgnoreCase(FILE_TYPE_IMAGE) == 0;
    }

    /**
     * Obtiene el UserParse
     *
     * @return El UserParse
     */
    public UserParse getUserParse() {
        return (UserParse) getParseObject(FIELD_USER_PARSE);
    }

    /**
     * Obtiene el WeddingUserParse
     *
     * @return El WeddingUserParse
     */
    public WeddingUserParse getWeddingUserParse() {
        return (WeddingUserParse) getParseObject(FIELD_WEDDING_USER_PARSE);
    }

    /**
     * Indica si el usuario es el propietario del archivo
     *
     * @return True en caso de serlo
     */
    public boolean userIsOwner() {
        // Compares object ids, so it needs both a logged-in user and a stored owner; either one
        // being null throws.
        return ParseUser.getCurrentUser().getObjectId().compareTo(getUserParse().getObjectId()) == 0;
    }

    /**
     * Establece el UserParse
     *
     * @param userParse UserParse a establecer
     */
    public void setUserParse(UserParse userParse) {
        put(FIELD_USER_PARSE, userParse);
    }

    /**
     * Establece el WeddingUserParse
     *
     * @param wup WeddingUserParse a establecer
     */
    public void setFieldWeddingUserParse(WeddingUserParse wup) {
        put(FIELD_WEDDING_USER_PARSE, wup);
    }

    /**
     * Obtiene el WeddingParse
     *
     * @return El WeddingParse
     */
    public WeddingParse getWeddingParse() {
        return (WeddingParse) getParseObject(FIELD_WEDDING_PARSE);
    }

    /**
     * Establece el WeddingParse
     *
     * @param wedding WeddingParse a establecer
     */
    public void setWeddingParse(WeddingParse wedding) {
        put(FIELD_WEDDING_PARSE, wedding);
    }

    /**
     * Obtiene la lista de likes de un archivo
     *
     * @return La lista de likes de un archivo
     */
    public List<ActivityParse> getLikes() {
        // Created lazily so callers can add to it before activities are loaded; getLikesAmount
        // still reports 0 until then.
        if (likes == null) {
            likes = new ArrayList<>();
        }

        return likes;
    }

    /**
     * Obtiene la cantidad de likes
     *
     * @return La cantidad de likes
     */
    public int getLikesAmount() {
        return likes == null ? 0 : likes.size();
    }

    /**
     * Obtiene el like de este archivo por parte del usuario
     *
     * @return El like del usuario
     */
    public ActivityParse userLikedActivity() {
        for (ActivityParse userLiked : getLikes()) {
            // Returns the first like by the current user, so duplicates beyond the first are left
            // alone by saveLike.
            if (userLiked.getFromUser().getObjectId().compareTo(ParseUser.getCurrentUser().getObjectId()) == 0) {
                return userLiked;
            }
        }

        return null;
    }

    /**
     * Establece la lista de likes de un archivo
     *
     * @param likes Lista de likes a establecer
     */
    public void setLikes(List<ActivityParse> likes) {
        this.likes = likes;
    }

    /**
     * Obtiene la lista de comentarios de un archivo
     *
     * @return La lista de comentarios de un archivo
     */
    public List<ActivityParse> getComments() {
        if (comments == null) {
            comments = new ArrayList<ActivityParse>();
        }
        return comments;
    }

    /**
     * Establece la lista de comentarios de un archivo
     *
     * @param comments Lista de comentarios a establecer
     */
    public void setComments(List<ActivityParse> comments) {
        this.comments = comments;
    }

    /**
     * Obtiene el estado de descarga
     *
     * @return El estado de descarga
     */
    public DownloadState getDownloadState() {
        // The disk check runs only once; after that the cached state is returned until it is set
        // again. The extension must match how MultimediaManager saved the file: .mp4 for video,
        // .jpg for everything else.
        if (downloadState == DownloadState.NOT_CHECKED) {
            String name;
            if (isVideo()) {
                name = getNameForLocalStorage() + ".mp4";
            } else {
                name = getNameForLocalStorage() + ".jpg";
            }
            if (MultimediaManager.wasDownloaded(name, isVideo(), getSize())) {
                setDownloadState(DownloadState.DOWNLOADED);
            } else {
                setDownloadState(DownloadState.CLOUD);
            }
        }
        return downloadState;
    }

    /**
     * Establece el estado de descarga
     *
     * @param downloadState Estado de descarga a establecer
     */
    public void setDownloadState(DownloadState downloadState) {
        this.downloadState = downloadState;
    }

    /**
     * Indica si se están obteniendo likes y comentarios
     *
     * @return True en caso afirmativo
     */
    public boolean isLoadingActivities() {
        return loadingActivities;
    }

    /**
     * Establece la obtención de likes y comentarios
     *
     * @param loadingActivities True si está obteniendo likes y comentarios
     */
    public void setLoadingActivities(boolean loadingActivities) {
        this.loadingActivities = loadingActivities;
    }

    /**
     * Realiza la descarga de las actividades del archivo
     */
    public void downloadActivities() {
        // Runs on the thread pool so that several files can load their activities at the same time
        // instead of queueing on the serial executor.
        new DownloadActivities().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Realiza una subida a Amazon de un archivo
     *
     * @param session           La sesión
     * @param activity          La actividad perteneciente
     * @param wallEndlessAdapter El adaptador del wall
     */
    public void uploadToAmazon(final Session session, final Activity activity,final WallEndlessAdapter wallEndlessAdapter) {
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // The state and byte count are reset before the adapter refresh so the row shows a
                // fresh upload.
                setDownloadState(DownloadState.UPLOADING);
                setBytesTransferred(0);
                mActivity = activity;
                if(wallEndlessAdapter!=null) {
                    wallEndlessAdapter.notifyDataSetChanged();
                }
            }

            @Override
            protected Boolean doInBackground(Void... voids) {
                boolean operationOK;
                try {
                    // upload file
                    session.getAmazonS3Manager().upload(FileParse.this);
                    operationOK = true;
                } catch (Exception e) {
                    // exception
                    operationOK = false;
                }
                return operationOK;
            }

            @Override
            protected void onPostExecute(Boolean operationOK) {
                // The bar is set to 100 even on failure; the state, not the bar, tells the
                // outcome.
                endProgressBar();
                if (operationOK) {
                    // all values are ok
                    // save the file
                    saveInBackground(
                            new SaveCallback() {
                                @Override
                                public void done(com.parse.ParseException e) {
                                    if (e == null) {
                                        // done successful
                                        // modify download state
                                        setDownloadState(DownloadState.DOWNLOADED);

                                        if(session!=null) {
                                            // send analytics
                                            session.getAnalyticsManager().send("Publicar", "Imagen", getObjectId());
                                        }
                                    } else {
                                        // exception
                                        // modify download state
                                        setDownloadState(DownloadState.UPLOAD_PENDING);
                                    }
                                    if(wallEndlessAdapter!=null) {
                                        wallEndlessAdapter.notifyDataSetChanged();
                                    }
                                }
                            }
                    );
                } else {
                    // one value is incorrect
                    // modify download state
                    setDownloadState(DownloadState.UPLOAD_PENDING);

                    // show error message
                    if (activity != null) {
                        Toast.makeText(activity, activity.getString(R.string.error_image_not_posted), Toast.LENGTH_SHORT).show();
                    }
                    if(wallEndlessAdapter!=null) {
                        wallEndlessAdapter.notifyDataSetChanged();
                    }
                }
            }
        }.execute();
    }

    /**
     * Clase que gestiona la descarga de las actividades
     */
    private class DownloadActivities extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            setLoadingActivities(true);
        }

        @Override
        protected Void doInBackground(Void... params) {
            Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
            try {
                // The new lists fill here and reach the fields only once complete. When the query
                // fails, the fields keep what they had.
                List<ActivityParse> comments = new ArrayList<>();
                List<ActivityParse> likes = new ArrayList<>();
                List<ActivityParse> activities = ParseManager.findActivities(FileParse.this);
                for (ActivityParse activity : activities) {
                    // A null type throws here.
                    if (activity.getType().equals(ActivityParse.ACTIVITY_TYPE_COMMENT)) {
                        comments.add(activity);
                    } else if (activity.getType().equals(ActivityParse.ACTIVITY_TYPE_LIKE)) {
                        likes.add(activity);
                    }
                }

                setComments(comments);
                setLikes(likes);
            } catch (ParseException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            setLoadingActivities(false);
        }
    }
}
