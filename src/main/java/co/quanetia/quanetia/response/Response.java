package co.quanetia.quanetia.response;

import com.parse.ParseClassName;
import com.parse.ParseFile;
import com.parse.ParseObject;

import org.json.JSONObject;

/**
 * Response class
 */
@ParseClassName("Response")
public class Response
        extends ParseObject {
    // Class keys
    public static final String OBJECT_ID_KEY = "objectId";
    /**
     * Field names used in the Parse "Response" class.
     */
    public static final String QUESTION_KEY = "question";
    public static final String VIDEO_KEY = "video";
    public static final String THUMBNAIL_KEY = "thumbnail";
    public static final String CREATED_AT_KEY = "createdAt";
    public static final String UPDATED_AT_KEY = "updatedAt";

    /**
     * Get question
     * @return question
     */
    public ParseObject getQuestion(){
        // Returns null when no question is set.
        return getParseObject(QUESTION_KEY);
    }

    /**
     * Set question
     * @param question new question
     */
    public Response setQuestion(ParseObject question){
        // A null argument removes the key instead of storing null.
        if(question != null) {
            put(QUESTION_KEY, question);
        }else{
            remove(QUESTION_KEY);
        }
        return this;
    }

    /**
     * Set question via objectId
     * @param questionId new question id
     */
    public Response setQuestion(String questionId){
        if(questionId != null) {
            // Makes a pointer to a "Question" object by id without fetching it, so its fields are
            // not loaded.
            return setQuestion(ParseObject.createWithoutData(
                    "Question", questionId));
        }else{
            remove(QUESTION_KEY);
            return this;
        }
    }

    /**
     * Get video
     * @return video
     */
    public ParseFile getVideo(){
        return getParseFile(VIDEO_KEY);
    }

    /**
     * Set video
     * @param video new video
     */
    public Response setVideo(ParseFile video){
        if(video != null) {
            put(VIDEO_KEY, video);
        }else{
            remove(VIDEO_KEY);
        }
        return this;
    }

    /**
     * Set video
     * @param video new video
     */
    public Response setVideo(JSONObject video){
        if(video != null) {
            // Writes to the same key as the ParseFile overload, while getVideo reads it with
            // getParseFile.
            put(VIDEO_KEY, video);
        }else{
            remove(VIDEO_KEY);
        }
        return this;
    }

    /**
     * Get thumbnail
     * @return thumbnail
     */
    public ParseFile getThumbnail(){
        return getParseFile(THUMBNAIL_KEY);
    }

    /**
     * Set thumbnail
     * @param thumbnail new thumbnail
     */
    public Response setThumbnail(ParseFile thumbnail){
        // A null argument removes the thumbnail key.
        if(thumbnail != null) {
            put(THUMBNAIL_KEY, thumbnail);
        }else{
            remove(THUMBNAIL_KEY);
        }
        return this;
    }

}
