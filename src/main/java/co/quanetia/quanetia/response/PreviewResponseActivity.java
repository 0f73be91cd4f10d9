/*
 * Plays back a recorded response video in a loop and, when Send is tapped, forwards the question
 * and the video's content URI to SendResponseActivity. Each onStart reads three extras from the
 * launching intent: the question, the file path and the URI string. Setting the path starts
 * playback, and the URI string is parsed into a Uri. sendClicked packs the question and URI string
 * into a new intent.
 */
package co.quanetia.quanetia.response;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Button;
import android.widget.VideoView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import co.quanetia.quanetia.R;
import co.quanetia.quanetia.question.Question;

public class PreviewResponseActivity extends Activity {
    /**
     * Intent extra keys that RecordResponseActivity fills when it launches this screen; QUESTION
     * and URI_TO_UPLOAD are also the keys sent onward to SendResponseActivity.
     */
    public static final String QUESTION = "question";
    public static final String RECORDED_VIDEO_URL = "recordedVideoUrl";
    public static final String URI_TO_UPLOAD = "uriToUpload";

    @InjectView(R.id.preview_view) VideoView videoView;
    @InjectView(R.id.send_button) Button sendButton;


    /**
     * Filled from the launching intent on every onStart.
     */
    private Question question;
    private String recordedVideoUrl;
    private Uri uriToUpload;

    public PreviewResponseActivity(){}

    /**
     * Get question
     * @return question
     */
    public Question getQuestion(){
        return question;
    }

    /**
     * Set question
     * @param question new question
     */
    public void setQuestion(Question question){
        this.question = question;
    }
    /**
     * Get recordedVideoUrl
     * @return recordedVideoUrl
     */
    public String getRecordedVideoUrl(){
        return recordedVideoUrl;
    }
    /**
     * Set recordedVideoUrl
     * @param recordedVideoUrl new recordedVideoUrl
     */
    public void setRecordedVideoUrl(String recordedVideoUrl){
        // Setting the path starts playback at once, so videoView must already be bound, which
        // means after onCreate.
        this.recordedVideoUrl = recordedVideoUrl;
        previewVideo();
    }

    /**
     * Get uri to upload
     * @return uriToUpload
     */
    public Uri getUriToUpload(){ return uriToUpload; }

    /**
     * Set uriToUpload
     * @param uriToUpload new uri to upload
     */
    public void setUriToUpload(Uri uriToUpload){ this.uriToUpload = uriToUpload; }

    /**
     * Set uriToUpload
     * @param uriToUpload new uri to upload
     */
    public void setUriToUpload(String uriToUpload){ setUriToUpload(Uri.parse(uriToUpload)); }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before inject so the views can be found in it.
        setContentView(R.layout.activity_preview_response);
        ButterKnife.inject(this);
        sendButton.setText("\uD83D\uDE0A Send");
    }

    @Override
    protected void onStart(){
        super.onStart();
        // Extras are read again on every onStart, so coming back to this screen restarts the
        // looping preview.
        extractParameters();
    }

    private void extractParameters(){
        // Extract parameters
        if(getIntent() != null) {
            setQuestion(
                    getIntent().getParcelableExtra(
                            QUESTION));
            setRecordedVideoUrl(getIntent().getStringExtra(
                    RECORDED_VIDEO_URL));

            // The string is parsed into a Uri here and turned back into a string in sendClicked.
            setUriToUpload(getIntent().getStringExtra(
                    URI_TO_UPLOAD));
        }
    }

    private void previewVideo(){
        // Looping can only be set once the MediaPlayer exists, hence the prepared listener.
        // Calling start() right after setVideoPath lets VideoView begin playback once preparation
        // finishes.
        videoView.setVideoPath(getRecordedVideoUrl());
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener(){
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                mediaPlayer.setLooping(true);
            }
        });
        videoView.start();
    }

    @OnClick(R.id.send_button)
    public void sendClicked(Button button){
            // Start send activity
            Intent sendIntent = new Intent(PreviewResponseActivity.this,
                    SendResponseActivity.class);

            // The question travels as a Parcelable and the URI as its string form.
            sendIntent.putExtra(QUESTION,getQuestion());
            sendIntent.putExtra(URI_TO_UPLOAD,
                    getUriToUpload().toString());

            startActivity(sendIntent);
    }

}
