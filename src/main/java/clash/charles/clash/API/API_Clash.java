/*
 * Sends the app's requests to the server's clash endpoints. Each public request method builds one
 * JSON object and serializes it. The object holds the current user's id and access token from
 * MUser, a fixed system and version tag, the device language and the method's own fields. post
 * sends that string as the "data" field of a multipart form, with any JPEG byte arrays as extra
 * parts, through OkHttp asynchronously, and runs the SuccessfulBlock or FailedBlock on the main
 * thread. sharedInstance must be called before any request, because post reads the static client
 * and context it sets.
 */
package clash.charles.clash.API;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Handler;

import clash.charles.clash.Main;
import clash.charles.clash.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class API_Clash {

    /**
     * Set on every sharedInstance call; post builds its main-thread Handler from this context's
     * main looper, so a request made before the first sharedInstance call throws a
     * NullPointerException inside post.
     */
    public static Context context;
    public static Activity activity;
    /**
     * Read from Main.SERVER_URL once, when the class is initialized; every request URL starts with
     * it.
     */
    public static final String BASE_HOST_URL = Main.SERVER_URL;
    /**
     * Created lazily on the first sharedInstance call and returned unchanged by every later call.
     */
    private static API_Clash sharedInstance = null;
    public MultiPartProgress.MultipartProgressListener multipartProgressListener;

    /**
     * Replaced with a fresh OkHttpClient on every sharedInstance call; requests without images use
     * it directly, and image uploads derive a longer-timeout copy from it.
     */
    private static OkHttpClient client;

    /**
     * Every call, not only the first, re-runs MUser.init, stores the context and rebuilds the
     * client, so the most recent caller's context is the one later callbacks are posted through.
     */
    public static API_Clash sharedInstance(Context appContext) {
        if (sharedInstance == null) {
            sharedInstance = new API_Clash();
        }
        MUser.init(appContext);
        context = appContext;

        // create a new client
        client = new OkHttpClient().newBuilder()
                .build();
        return sharedInstance;
    }

    /**
     * Update current user push setttings
     */

    public void updatePushPreferences(JSONObject response) throws JSONException {

        // getString throws JSONException when a key is missing; since the fields are assigned one
        // at a time, a failure on a later key leaves the earlier fields changed in memory, and
        // saveCurrentUser below is then skipped, so nothing is persisted.
        MUser.currentUser().alertClash = response.getString("alert_clash");
        MUser.currentUser().alertClashTwitter = response.getString("alert_clash_twitter");
        MUser.currentUser().alertClashTimeline = response.getString("alert_clash_twitter_timeline");
        MUser.saveCurrentUser();
    }

    /**
     * Return height of Action Bar
     */
    public static int getToolbarHeight(Context context) {
        // Resolves the theme's actionBarSize attribute to pixels; getDimension returns the default
        // 0 when the theme does not define it, and the int cast truncates a fractional value such
        // as 168.5 to 168.
        final TypedArray styledAttributes = context.getTheme().obtainStyledAttributes(
                new int[]{R.attr.actionBarSize});
        int toolbarHeight = (int) styledAttributes.getDimension(0, 0);
        // The TypedArray must be recycled after use so the framework can reuse it; the dimension
        // has already been copied out above.
        styledAttributes.recycle();

        return toolbarHeight;
    }

    /**
     * webservice blocks
     **/

    public interface SuccessfulBlock {
        /**
         * Runs on the main thread with the parsed server JSON; a JSONException thrown here is
         * caught in post and reported through the FailedBlock instead.
         */
        void success(JSONObject response) throws JSONException;
    }

    public interface FailedBlock {
        /**
         * Receives an exception message String (which may be null) for network, read and parse
         * errors, or the unread OkHttp ResponseBody when the server answers with a non-2xx status,
         * so implementations have to check the type.
         */
        void failed(Object object);
    }

    public void updatePushPreferences(String category, String value, final SuccessfulBlock success, final FailedBlock failed) {
        // Paths are appended to BASE_HOST_URL by urlWithPath with no separator added.
        String url = "clash/update_push_parameters";
        Map<String, String> params = new HashMap<>();
        JSONObject object;

        try {
            object = new JSONObject();
            object.put("id_user", MUser.currentUser().userId);
            object.put("system", "android");
            // Every request carries the same id_user, system, version, access_token and language
            // keys; the version number is sent as a string, not a JSON number.
            object.put("version", String.valueOf(17));
            object.put("access_token", MUser.currentUser().token);
            object.put("type", category);
            object.put("value", value);
            // Locale.getDefault().getLanguage() gives only the lowercase language code, such as
            // "fr" for a French device, with no country part.
            object.put("language", Locale.getDefault().getLanguage());

            // Only the serialized string is used, so the map just holds it; if building the JSON
            // throws, nothing is stored and post receives null as data.
            params.put("data", object.toString());

        } catch (JSONException e) {
            e.printStackTrace();
        }

        post(url, params.get("data"), null, success, failed);

    }

    /**
     * Return clashs (paginated)
     */
    public void getClashsWithPage(int page, boolean random, final SuccessfulBlock success, final FailedBlock failed) {

        String url = "clash/get_clashs";
        Map<String, String> params = new HashMap<>();
        JSONObject object;

        try {
            object = new JSONObject();
            object.put("id_user", MUser.currentUser().userId);
            object.put("system", "android");
            object.put("version", String.valueOf(17));
            object.put("access_token", MUser.currentUser().token);
            // page goes out as a JSON number, for example "page":2, while random is sent as the
            // string "true" or "false" rather than a JSON boolean.
            object.put("page", page);
            object.put("random", random ? "true" : "false");
            object.put("language", Locale.getDefault().getLanguage());

            params.put("data", object.toString());

        } catch (JSONException e) {
            e.printStackTrace();
        }

        post(url, params.get("data"), null, success, failed);

    }

    /**
     * Return clashs of the Twitter timeline (paginated)
     */
    public void getTimelineClashsWithPage(String user_id, String token, String secret, int page, final SuccessfulBlock success, final FailedBlock failed) {
        // The caller-supplied user_id, token and secret are sent alongside the current user's own
        // id_user and access_token, so both sets of credentials travel in the same body.
        String url = "clash/get_clashs_twitter_my_timeline";
        Map<String, String> params = new HashMap<>();
        JSONObject object;

        try {
            object = new JSONObject();
            object.put("id_user", MUser.currentUser().userId);
            object.put("system", "android");
            object.put("version", String.valueOf(17));
            object.put("access_token", MUser.currentUser().token);
            object.put("page", page);
            object.put("user_id", user_id);
            object.put("token", token);
            object.put("secret", secret);
            object.put("language", Locale.getDefault().getLanguage());

            params.put("data", object.toString());

        } catch (JSONException e) {
            e.printStackTrace();
        }

        post(url, params.get("data"), null, success, failed);

    }

    /**
     * Return Twitter clashs (paginated)
     */
    public void getClashsTwitterWithPage(int page, boolean random, boolean certified, final SuccessfulBlock success, final FailedBlock failed) {

        String url = "clash/get_clashs_twitter";
        Map<String, String> params = new HashMap<>();
        JSONObject object;

        try {
            object = new JSONObject();
            object.put("id_user", MUser.currentUser().userId);
            object.put("system", "android");
            object.put("version", String.valueOf(17));
            object.put("access_token", MUser.currentUser().token);
            object.put("page", page);
            // Both flags are encoded as the strings "true" or "false", the same way
            // getClashsWithPage encodes random.
            object.put("certified", certified ? "true" : "false");
            object.put("random", random ? "true" : "false");
            object.put("language", Locale.getDefault().getLanguage());

            params.put("data", object.toString());

        } catch (JSONException e) {
            e.printStackTrace();
        }

        post(url, params.get("data"), null, success, failed);

    }

    /**
     * Vote for clash
     */
    public void voteForClash(String id_clash, String person_id, final SuccessfulBlock success, final FailedBlock failed) {

        String url = "clash/vote";
        Map<String, String> params = new HashMap<>();
        JSONObject object;

        try {
            object = new JSONObject();
            object.put("id_user", MUser.currentUser().userId);
            object.put("system", "android");
            object.put("version", String.valueOf(17));
            object.put("access_token", MUser.currentUser().token);
            object.put("id_clash", id_clash);
            // The chosen side is sent under the key "person", not under the parameter's name.
            object.put("person", person_id);
            object.put("language", Locale.getDefault().getLanguage());

            params.put("data", object.toString());

        } catch (JSONException e) {
            e.printStackTrace();
        }

        post(url, params.get("data"), null, success, failed);

    }

    /**
     * Get comments for clash
     */
    public void getCommentsForClash(String id_clash, int page, String order, final SuccessfulBlock success, final FailedBlock failed) {

        String url = "clash/get_comments";
        Map<String, String> params = new HashMap<>();
        JSONObject object;

        try {
            object = new JSONObject();
            object.put("id_user", MUser.currentUser().userId);
            object.put("system", "android");
            object.put("version", String.valueOf(17));
            object.put("access_token", MUser.currentUser().token);
            object.put("id_clash", id_clash);
            // order is passed through unchanged and no values are checked here; page goes out as a
            // number.
            object.put("order", order);
            object.put("page", page);
            object.put("language", Locale.getDefault().getLanguage());

            params.put("data", object.toString());

        } catch (JSONException e) {
            e.printStackTrace();
        }

        post(url, params.get("data"), null, success, failed);

    }

    /**
     * Comment a clash
     */
    public void postCommentForClash(String id_clash, String comment, String username, final SuccessfulBlock success, final FailedBlock failed) {
        String url = "clash/post_comment";
        Map<String, String> params = new HashMap<>();
        JSONObject object;

        try {
            object = new JSONObject();
            object.put("id_user", MUser.currentUser().userId);
            object.put("system", "android");
            object.put("version", String.valueOf(17));
            object.put("access_token", MUser.currentUser().token);
            object.put("id_clash", id_clash);
            object.put("comment", comment);
            object.put("username", username);
            object.put("language", Locale.getDefault().getLanguage());

            params.put("data", object.toString());

        } catch (JSONException e) {
            e.printStackTrace();
        }

        post(url, params.get("data"), null, success, failed);

    }

    /**
     * Register the current user on the server
     */
    public void registerUserWithSuccess(final SuccessfulBlock success, final FailedBlock failed) {
        // Sends only the common identity fields, taken from whatever MUser currently holds; before
        // anything has been saved, the id and token are empty strings.
        String url = "clash/register_user";
        Map<String, String> params = new HashMap<>();
        JSONObject object;

        try {
            object = new JSONObject();
            object.put("id_user", MUser.currentUser().userId);
            object.put("system", "android");
            object.put("version", String.valueOf(17));
            object.put("access_token", MUser.currentUser().token);
            object.put("language", Locale.getDefault().getLanguage());

            params.put("data", object.toString());

        } catch (JSONException e) {
            e.printStackTrace();
        }

        post(url, params.get("data"), null, success, failed);

    }

    /**
     * Update current user push token
     */
    public void updatePush(String push_id, String pushToken, final SuccessfulBlock success, final FailedBlock failed) {
        String url = "clash/update_push";
        Map<String, String> params = new HashMap<>();
        JSONObject object;
        try {
            object = new JSONObject();
            object.put("id_user", MUser.currentUser().userId);
            object.put("system", "android");
            // The new push id and token are sent as given; the pushID and pushToken stored in
            // MUser are neither read nor updated here.
            object.put("push_token", pushToken);
            object.put("push_id", push_id);
            object.put("version", String.valueOf(17));
            object.put("access_token", MUser.currentUser().token);
            object.put("language", Locale.getDefault().getLanguage());

            params.put("data", object.toString());

        } catch (JSONException e) {
            e.printStackTrace();
        }
        post(url, params.get("data"), null, success, failed);
    }

    /**
     * Vote a comment
     */
    public void voteForComment(String id_comment, String vote, final SuccessfulBlock success, final FailedBlock failed) {
        String url = "clash/vote_comment";
        Map<String, String> params = new HashMap<>();
        JSONObject object;

        try {
            object = new JSONObject();
            object.put("id_user", MUser.currentUser().userId);
            object.put("system", "android");
            object.put("id_comment", id_comment);
            // The vote is sent under "value" exactly as given, with no check of its contents.
            object.put("value", vote);
            object.put("version", String.valueOf(17));
            object.put("access_token", MUser.currentUser().token);
            object.put("language", Locale.getDefault().getLanguage());

            params.put("data", object.toString());

        } catch (JSONException e) {
            e.printStackTrace();
        }

        post(url, params.get("data"), null, success, failed);

    }

    /**
     * Signal a comment
     */
    public void signalComment(String id_comment, final SuccessfulBlock success, final FailedBlock failed) {
        String url = "clash/signal_comment";
        Map<String, String> params = new HashMap<>();
        JSONObject object;

        try {
            object = new JSONObject();
            object.put("id_user", MUser.currentUser().userId);
            object.put("system", "android");
            object.put("id_comment", id_comment);
            object.put("version", String.valueOf(17));
            object.put("access_token", MUser.currentUser().token);
            object.put("language", Locale.getDefault().getLanguage());

            params.put("data", object.toString());

        } catch (JSONException e) {
            e.printStackTrace();
        }

        post(url, params.get("data"), null, success, failed);

    }

    /**
     * Return clash details
     */
    public void getDetailsForClash(String id_clash, final SuccessfulBlock success, final FailedBlock failed) {

        String url = "clash/get_details_clash";
        Map<String, String> params = new HashMap<>();
        JSONObject object;

        try {
            object = new JSONObject();
            object.put("id_user", MUser.currentUser().userId);
            object.put("system", "android");
            object.put("id_clash", id_clash);
            object.put("version", String.valueOf(17));
            object.put("access_token", MUser.currentUser().token);
            object.put("language", Locale.getDefault().getLanguage());

            params.put("data", object.toString());

        } catch (JSONException e) {
            e.printStackTrace();
        }

        post(url, params.get("data"), null, success, failed);

    }

    /**
     * Send message for clash
     */
    public void sendMessageForClash(String id_clash, String text, ArrayList<byte[]> image, final SuccessfulBlock success, final FailedBlock failed) {

        String url = "clash/send_message";
        Map<String, String> params = new HashMap<>();
        JSONObject object;

        try {
            object = new JSONObject();
            object.put("id_user", MUser.currentUser().userId);
            object.put("system", "android");
            object.put("id_clash", id_clash);
            object.put("text", text);
            object.put("version", String.valueOf(17));
            object.put("access_token", MUser.currentUser().token);
            object.put("language", Locale.getDefault().getLanguage());

            params.put("data", object.toString());

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Passing the image list makes post add one JPEG part per byte array and switch to the
        // 60-second timeout client.
        post(url, params.get("data"), image, success, failed);

    }

    /**
     * Submit clash proposition
     */
    public void proposeClashWithText(String text, String person_1, String person_2, ArrayList<byte[]> image, final SuccessfulBlock success, final FailedBlock failed) {

        String url = "clash/propose_clash";
        Map<String, String> params = new HashMap<>();
        JSONObject object;

        try {
            object = new JSONObject();
            object.put("id_user", MUser.currentUser().userId);
            object.put("system", "android");
            // The two persons go out as person1 and person2, without the underscore used in the
            // parameter names.
            object.put("person1", person_1);
            object.put("person2", person_2);
            object.put("text", text);
            object.put("version", String.valueOf(17));
            object.put("access_token", MUser.currentUser().token);
            object.put("language", Locale.getDefault().getLanguage());

            params.put("data", object.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }


        post(url, params.get("data"), image, success, failed);

    }

    /**
     * Shared by every request method: builds a multipart/form-data body whose first part is the
     * JSON string under "data", picks a client, enqueues the call and delivers the outcome to the
     * blocks on the main thread.
     */
    private void post(String path, String data, final ArrayList<byte[]> image, final SuccessfulBlock success, final FailedBlock failed) {

        final String URL = urlWithPath(path);

        MultipartBody.Builder builder = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("data", data);

        // use the shared client by default
        OkHttpClient localClient = client;

        // if request contains image, add it to form
        if (image != null) {
            // A non-null but empty list adds no image parts, yet still selects the longer-timeout
            // client below.
            for (int i = 0; i < image.size(); i++) {
                // Each byte array becomes its own part, numbered from zero: two images give
                // image[0] named image_0.jpg and image[1] named image_1.jpg, both typed
                // image/jpeg.
                builder.addFormDataPart("image[" + i + "]", "image_" + i + ".jpg",
                        RequestBody.create(MediaType.parse("image/jpeg"), image.get(i)));
            }

            // create a custom client with timeout param
            localClient = client.newBuilder()
                    .readTimeout(60, TimeUnit.SECONDS)
                    .writeTimeout(60, TimeUnit.SECONDS)
                    .build();
        }

        // build the request body
        MultipartBody requestBody = builder.build();

        // create the request w/ the url
        Request request = new Request.Builder()
                .url(URL)
                .post(requestBody)
                .build();

        // create call with request data
        Call call = localClient.newCall(request);

        // enqueue returns at once and OkHttp runs the callback on one of its own background
        // threads, so every result is posted to the main looper before a block runs, which keeps
        // UI work in the blocks on the main thread.
        call.enqueue(new Callback() {
            // Built when the callback object is created inside post, from the static context's
            // main looper, so the calling thread does not need a looper of its own.
            Handler mainHandler = new Handler(context.getMainLooper());

            @Override
            public void onFailure(Call call, final IOException e) {
                // Failures whose message is exactly "Canceled" or "Socket closed" are only printed
                // and neither block is called, so a cancelled request gets no callback; an
                // exception with a null message goes to the else branch and reaches failed with
                // null.
                if (e != null && e.getMessage() != null
                        && (e.getMessage().equals("Canceled") || e.getMessage().equals("Socket closed"))) {
                    System.out.println("Canceled");
                } else {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (e != null) {
                                failed.failed(e.getMessage());
                            }
                        }
                    });
                }
            }


            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                // get response
                if (response.isSuccessful()) {
                    // isSuccessful covers status codes 200 to 299; the body is read fully into a
                    // string here, and because a body can be consumed only once, it is not
                    // available afterwards.
                    try {
                        // store result into JSONObject
                        String serverResponse = response.body().string();
                        System.out.println("Global response = " + response + " response body : " + serverResponse);
                        // Parsing happens on the background thread, and only the finished
                        // JSONObject is handed to the main thread; a body that is not a JSON
                        // object, such as an array or empty text, throws JSONException and goes to
                        // failed.
                        final JSONObject result = new JSONObject(serverResponse);

                        // call the latest success callback
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    success.success(result);
                                } catch (JSONException e) {
                                    // A JSONException thrown inside success triggers a second
                                    // main-thread post, so failed runs after whatever success
                                    // completed before it threw.
                                    mainHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            failed.failed(e.getMessage());
                                        }
                                    });
                                }
                            }
                        });

                    } catch (final JSONException | IOException e) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Covers both a failure to read the body and a body that is not
                                // valid JSON; the block gets only the exception message.
                                failed.failed(e.getMessage());
                            }
                        });
                    }
                } else {

                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // For non-2xx responses, failed gets the ResponseBody object itself,
                            // unread, not a message string; reading or closing it is left to the
                            // FailedBlock.
                            failed.failed(response.body());
                        }
                    });
                }
            }
        });

    }

    // copy of the array without the element at index
    public Object remove(JSONArray inputArray, int index) {
        // Builds a new array that skips the element at index and leaves inputArray unchanged: [a,
        // b, c] with index 1 gives [a, c], and an index outside 0..length-1 gives a full copy. The
        // declared return type is Object, but the value is the new JSONArray.
        JSONArray outputArray = new JSONArray();
        int len = inputArray.length();
        for (int i = 0; i < len; i++) {
            if (i != index) {
                try {
                    outputArray.put(inputArray.get(i));
                } catch (JSONException e) {
                    // get throws JSONException for a null entry; it is rethrown as a
                    // RuntimeException so the method needs no throws clause.
                    throw new RuntimeException(e);
                }
            }
        }
        return outputArray;
    }

    private String urlWithPath(String path) {
        // Plain concatenation: a path such as clash/vote is appended as is, so the full URL
        // depends on BASE_HOST_URL ending with the right separator.
        return BASE_HOST_URL + path;
    }
}
