/*
 * Shows the progress of sending a video reply to a Question, and performs the upload. onCreate
 * binds the views, then reads the question and a content URI string from the launching Intent;
 * setting the URI starts the upload at once, so the question must already be set. A JPEG frame
 * taken from the video and the video itself upload in parallel, and a Response is saved once both
 * succeed. The outcome either shows a retry dialog or marks the screen finished, which also
 * changes what Back does.
 */
package co.quanetia.quanetia.response;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.ProgressBar;
import android.widget.TextView;

import bolts.Capture;
import bolts.Continuation;
import bolts.Task;

import butterknife.ButterKnife;
import butterknife.InjectView;

import co.quanetia.quanetia.R;
import co.quanetia.quanetia.common.ParseUpload;
import co.quanetia.quanetia.question.Question;
import co.quanetia.quanetia.question.QuestionActivity;

import com.parse.ParseFile;
import com.parse.ProgressCallback;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONObject;

public class SendResponseActivity extends Activity {

    /**
     * Intent extra keys: QUESTION holds a Parcelable Question, and URI_TO_UPLOAD holds the video's
     * URI as a string.
     */
    public final static String QUESTION = "question";
    public final static String URI_TO_UPLOAD = "uriToUpload";

    @InjectView(R.id.progress_bar)
    ProgressBar progressBar;

    @InjectView(R.id.title_lable)
    TextView titleLabel;

    @InjectView(R.id.main_label)
    TextView mainLabel;

    private Question question;
    private Uri uriToUpload;
    /**
     * Becomes true only after the Response is saved; it hides the progress bar and switches both
     * the text and the Back behavior.
     */
    private boolean uploadingFinished = false;

    public Question getQuestion() {
        return question;
    }

    /**
     * Refreshes the labels, since they include the sender's and recipient's names.
     */
    public void setQuestion(Question value) {
        this.question = value;
        updateUI();
    }

    public Uri getUriToUpload() {
        return uriToUpload;
    }

    /**
     * Each call starts a new upload, so calling it twice uploads the video twice.
     */
    public void setUriToUpload(Uri value) {
        this.uriToUpload = value;
        uploadVideo();
    }

    public void setUriToUpload(String value) {
        setUriToUpload(Uri.parse(value));
    }

    private boolean isUploadingFinished() {
        return this.uploadingFinished;
    }

    private void setUploadingFinished(boolean uploadingFinished) {
        this.uploadingFinished = uploadingFinished;
        updateUI();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_send_response);

        // Must follow setContentView so the views exist, and precede extractParameters, whose
        // updateUI calls write to them.
        ButterKnife.inject(this);

        extractParameters();
    }

    @Override
    public void onBackPressed() {
        // After a finished send, Back goes to QuestionActivity; FLAG_ACTIVITY_CLEAR_TOP reuses an
        // instance already in the task and closes the activities above it, this one included.
        if (isUploadingFinished()) {
            Intent intent = new Intent(this, QuestionActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            startActivity(intent);
        } else {
            super.onBackPressed();
        }
    }

    private void extractParameters() {
        if (getIntent() == null) {
            updateUI();
        } else {
            // The question is set before the URI because uploadVideo reads getQuestion().getId().
            setQuestion(getIntent().<Question>getParcelableExtra(QUESTION));
            setUriToUpload(getIntent().getStringExtra(URI_TO_UPLOAD));
        }
    }

    /**
     * Picks one of three text states: finished with a question, sending with a question, or
     * sending without one. Every call resets progress to 0, and the bar is hidden once the send
     * has finished.
     */
    private void updateUI() {
        if (getQuestion() != null) {
            if (isUploadingFinished()) {
                titleLabel.setText("Nice work " + getQuestion().getRecipientName() + "!");
                mainLabel.setText("Your reply to " + getQuestion().getSenderName() +
                        " was sent without a hitch.");
            } else {
                titleLabel.setText("Sending reply");
                mainLabel.setText("Just a moment! Your reply is being sent to " +
                        getQuestion().getSenderName());
            }
        } else {
            titleLabel.setText("Sending reply");
            mainLabel.setText("Just a moment! Your reply is being sent");
        }

        progressBar.setProgress(0);
        progressBar.setVisibility(isUploadingFinished() ? View.GONE : View.VISIBLE);
    }

    /**
     * Copies the stream into memory in 1024-byte chunks until read returns -1; a 2500-byte stream
     * takes reads of 1024, 1024 and 452 bytes. The stream is not closed here.
     */
    private static byte[] readBytes(InputStream inputStream) throws IOException {
        ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
        int bufferSize = 1024;
        byte[] buffer = new byte[bufferSize];

        int len = 0;
        while ((len = inputStream.read(buffer)) != -1) {
            byteBuffer.write(buffer, 0, len);
        }
        return byteBuffer.toByteArray();
    }

    /**
     * Any failure while opening the source or reading a frame surfaces as a RuntimeException, and
     * the finally block releases the retriever on every path.
     */
    private static Bitmap getVideoFrame(Context context, Uri videoUri) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(context, videoUri);
            // Frame two seconds into the video, used as the preview image, or the first frame of a
            // shorter video
            Bitmap frame = retriever.getFrameAtTime(2 * 1000000L);
            return frame != null ? frame : retriever.getFrameAtTime(0);

        } catch (IllegalArgumentException ex) {
            throw new RuntimeException();
        } catch (RuntimeException ex) {
            throw new RuntimeException();
        } finally {
            try { retriever.release(); } catch (IOException ex) { } // no-op if we fail to release
        }
    }

    private void uploadVideo() {
        Uri uri = getUriToUpload();
        // The MIME type from the content resolver picks the file extension, so video/mp4 gives the
        // name video.mp4; the same type is passed to ParseUpload.
        String type = getContentResolver().getType(uri);
        String name = "video." + MimeTypeMap.getSingleton().getExtensionFromMimeType(type);

        Bitmap thumbnail = getVideoFrame(this, uri);
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        // Frame extraction and JPEG compression at quality 85 run on the calling thread, which is
        // the UI thread both from onCreate and from the Retry click.
        thumbnail.compress(Bitmap.CompressFormat.JPEG, 85, byteArrayOutputStream);
        byte[] imageData = byteArrayOutputStream.toByteArray();
        final ParseFile previewFile = new ParseFile("preview.jpg", imageData, "image/jpeg");

        final Capture<Boolean> error = new Capture<>(false);
        ParseUpload upload = new ParseUpload(this, name, uri, type);
        final Response response = new Response();
        // getQuestion() must be non-null by this point.
        response.setQuestion(getQuestion().getId());

        ArrayList<Task<Void>> requests = new ArrayList<>();

        // Each progress report is written straight into the bar. After success, the JSON result is
        // stored on the response, and the null continuation task counts as completing with no
        // result.
        Task<Void> uploadVideoTask = upload.upload(new ProgressCallback() {
            @Override
            public void done(Integer percentDone) {
                progressBar.setProgress(percentDone);
            }
        }).onSuccessTask(new Continuation<JSONObject, Task<Void>>() {
            @Override
            public Task<Void> then(Task<JSONObject> task) throws Exception {
                response.setVideo(task.getResult());
                return null;
            }
        });

        // The thumbnail is attached to the response only after its own save has succeeded.
        Task<Void> uploadThumbnailTask = previewFile.saveInBackground().onSuccessTask(new Continuation<Void, Task<Void>>() {
            @Override
            public Task<Void> then(Task<Void> task) throws Exception {
                response.setThumbnail(previewFile);
                return null;
            }
        });

        requests.add(uploadVideoTask);
        requests.add(uploadThumbnailTask);

        // whenAll waits for both uploads; if either one fails, onSuccessTask skips the save and
        // the fault carries on to continueWith, which runs in every case.
        Task.whenAll(requests).onSuccessTask(new Continuation<Void, Task<Void>>() {
            @Override
            public Task<Void> then(Task<Void> task) throws Exception {
                return response.saveInBackground();
            }
        }).continueWith(new Continuation<Void, Object>() {
            @Override
            public Object then(final Task<Void> task) throws Exception {
                // The continuation may run on whichever thread finished the save, so all UI work
                // is posted to the UI thread.
                SendResponseActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Left with Back while sending: the upload goes on, but this screen is gone.
                        if (isFinishing()) { return; }
                        if (task.isFaulted()) {
                            final AlertDialog alert = new AlertDialog.Builder(SendResponseActivity.this)
                                    .setTitle("Submit failed")
                                    .setMessage("Sorry - we could not submit your video at this time. Please check your connection and try again.")
                                    .setNegativeButton("Cancel", null)
                                    .create();
                            // Retry dismisses the dialog and runs uploadVideo from the start: it
                            // extracts the frame again, uploads both files afresh and builds a new
                            // Response.
                            alert.setButton(AlertDialog.BUTTON_POSITIVE, "Retry",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            alert.dismiss();

                                            uploadVideo();
                                        }
                                    });
                            alert.show();

                        } else if (!task.isCancelled()) {
                            // A cancelled task skips both branches, so the screen stays in its
                            // sending state.
                            setUploadingFinished(true);
                        }
                    }
                });

                return null;
            }
        });
    }
}
