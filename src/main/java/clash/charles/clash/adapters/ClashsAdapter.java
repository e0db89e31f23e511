/*
 * Binds a JSON array of clash entries to list rows, each showing two people with avatars, a vote
 * bar split between them, a relative French date, a comment count and an optional badge. onResume
 * reads saved preferences to build per-position "new response" flags and the timestamp after which
 * a clash counts as new, and getView reads both for every row it binds. updateList swaps the array
 * and reruns onResume before notifying, so the flags line up with the new positions. twitter_mode
 * and twitter_type choose the layout, the placeholders, the verification icons and the preference
 * key, so set them before onResume and before rows are inflated.
 */
package clash.charles.clash.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import clash.charles.clash.R;

import com.lb.auto_fit_textview.AutoResizeTextView;
import com.makeramen.roundedimageview.RoundedTransformationBuilder;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.ocpsoft.prettytime.PrettyTime;

public class ClashsAdapter extends BaseAdapter {

    /**
     * Only read by onResume in twitter mode, where 0, 1 and 2 each pick a preference key for the
     * last seen date.
     */
    public int twitter_type;
    /**
     * Read when a row is inflated and again on every bind; a recycled row keeps the layout it was
     * first inflated with.
     */
    public boolean twitter_mode;

    private Context mContext;

    private PrettyTime prettyTime;
    private int device_width;

    private JSONArray mList;
    /**
     * Booleans indexed by row position, rebuilt by onResume; a position left unset reads back as
     * false through optBoolean.
     */
    private JSONArray check_new_response;
    private SharedPreferences preferences;
    /**
     * Saved timestamp text, parsed as a double in getView; while it is null no row gets the "new
     * clash" badge.
     */
    private String last_date;

    private LayoutInflater mLayoutInflater;

    /**
     * Rounded-corner transformation with a 2 dp blue border and a 40 dp corner radius.
     */
    Transformation twitterPhoto  = new RoundedTransformationBuilder()
            .borderColor(Color.rgb(64,153,255))
            .borderWidthDp(2)
            .cornerRadiusDp(40)
            .oval(false)
            .build();

    /**
     * listPosts is kept by reference. The activity is needed here for the preferences and the
     * screen width.
     */
    public ClashsAdapter(Context context, JSONArray listPosts, Activity activity) {

        // Starting empty lets getView run before onResume, since optBoolean on a missing index
        // gives false.
        check_new_response = new JSONArray();
        mContext = context;
        mList = listPosts;
        twitter_type = 0;
        twitter_mode = false;

        preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        prettyTime = new PrettyTime(new Locale("fr"));
        // device_width is the bar width at progress 1.0. For example, a 1080 px screen at density 2
        // gives 1080 - 40 = 1040.
        device_width = metrics.widthPixels - dpToPx(20);

    }

    /**
     * Call again whenever twitter_mode, twitter_type or the list changes, since both last_date and
     * the flags depend on them.
     */
    public void onResume() {

        String last_date_key = null;

        if(twitter_mode){
            if(twitter_type==0)
                last_date_key = "last_clash_twitter";
            else if(twitter_type==1)
                last_date_key = "last_clash_twitter_certified";
            else if(twitter_type==2)
                last_date_key = "last_clash_twitter_my_timeline";
        }

        // In twitter mode, twitter_type 0, 1 and 2 pick their own keys. Any other type leaves
        // last_date_key null.
        last_date = preferences.getString(!twitter_mode ? "last_clash" : last_date_key, null);

        // A fresh array keeps flags computed for an older list from sticking to the same
        // positions.
        check_new_response = new JSONArray();

        for(int i=0;i<mList.length();i++){

            try {

                JSONObject dico = mList.getJSONObject(i);
                String id = dico.getString("id_clash");
                String last_response = dico.getString("last_response");
                // The clash id is the preference key, and the value stored under it is compared
                // with the current last_response; with nothing stored, the row is never flagged.
                String last_response_save = preferences.getString(id,null);

                if(last_response_save!=null){

                    // Example: a stored "12" and a current "15" give true, matching values give
                    // false, and any entry carrying a "new_response" key gives true whatever its
                    // value.
                    if(last_response != null && !last_response.equals(last_response_save) || dico.has("new_response")) {
                        check_new_response.put(i,true);
                    }else{
                        check_new_response.put(i,false);
                    }

                }else{
                    check_new_response.put(i,false);
                }

            } catch (JSONException e) {
                // An entry missing "id_clash" or "last_response" is only logged, and its flag
                // stays unset, which reads as false.
                e.printStackTrace();
            }

        }

    }

    /**
     * Scales by the display density. For example, 20 dp at density 2 (320 dpi) gives
     * round(20 * 2) = 40 px.
     */
    public int dpToPx(int dp) {
        DisplayMetrics displayMetrics = mContext.getResources().getDisplayMetrics();
        int px = Math.round(dp * displayMetrics.density);
        return px;
    }

    @Override
    public int getCount() {
        return mList.length();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself, not the JSON entry.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * onResume must run before the notify, or getView would read flags indexed for the previous
     * array.
     */
    public void updateList(JSONArray items){
        mList = items;
        onResume();
        notifyDataSetChanged();
    }

    private static class ViewHolder {

        AutoResizeTextView person1;
        AutoResizeTextView person2;
        ImageView person1_avatar;
        ImageView person2_avatar;
        ImageView certified1;
        ImageView certified2;
        TextView message;
        View progress_person1;
        TextView date;
        TextView comments;

    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        final ViewHolder holder;
        if (convertView == null) {

            holder = new ViewHolder();

            convertView = mLayoutInflater.inflate(twitter_mode ? R.layout.clash_twitter_cell : R.layout.clash_cell, parent, false);

            holder.person1 = (AutoResizeTextView) convertView.findViewById(R.id.person1);
            holder.person2 = (AutoResizeTextView) convertView.findViewById(R.id.person2);
            holder.date = (TextView) convertView.findViewById(R.id.date);
            holder.comments = (TextView) convertView.findViewById(R.id.comments);
            holder.message = (TextView) convertView.findViewById(R.id.message);
            holder.person1_avatar = (ImageView) convertView.findViewById(R.id.avatar_person1);
            holder.person2_avatar = (ImageView) convertView.findViewById(R.id.avatar_person2);
            holder.progress_person1 = convertView.findViewById(R.id.progress_person1);

            // The verification icons are looked up only in twitter mode and stay null otherwise;
            // later code touches them only in twitter mode.
            if(twitter_mode){
                holder.certified1 = (ImageView) convertView.findViewById(R.id.verified_person1);
                holder.certified2 = (ImageView) convertView.findViewById(R.id.verified_person2);
            }

            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        try {

            JSONObject post = mList.getJSONObject(position);
            holder.person1.setText(post.getString("person1_name"));
            holder.person2.setText(post.getString("person2_name"));

            Picasso.with(mContext).load(post.getString("person1_avatar"))
                    .placeholder(twitter_mode ? R.drawable.avatar : R.drawable.placeholder_avatar)
                    .error(twitter_mode ? R.drawable.avatar :  R.drawable.placeholder_avatar)
                    .into(holder.person1_avatar);
            Picasso.with(mContext).load(post.getString("person2_avatar"))
                    .placeholder(twitter_mode ? R.drawable.avatar :  R.drawable.placeholder_avatar)
                    .error(twitter_mode ? R.drawable.avatar :  R.drawable.placeholder_avatar)
                    .into(holder.person2_avatar);

            // Hidden first, then decided again below once the dates and flags are read.
            holder.message.setVisibility(View.GONE);
            // The date is in seconds, so it is scaled to milliseconds; for example "1500000000"
            // becomes 1500000000000 ms.
            holder.date.setText("Posté "+prettyTime.format(new Date(Long.valueOf(post.getString("date"))*1000)));

            int comments = Integer.valueOf(post.getString("count_comments"));

            // Only counts above one take the plural, so 0 and 1 both read "commentaire".
            if(comments>1){
                holder.comments.setText(comments+" commentaires");
            }else{
                holder.comments.setText(comments+" commentaire");
            }

            double count_p1 = post.getDouble("count_person1");
            double count_p2 = post.getDouble("count_person2");

            // Person 1's share of the votes: 30 and 10 give 30 / 40 = 0.75, while 0 and 0 give 0.5
            // rather than dividing by zero.
            float progress =  (count_p1 == 0 && count_p2 == 0) ? 0.5f :  (float)(count_p1/(count_p1+count_p2));

            if(count_p1+count_p2 == 0){
                progress = 0.5f;
            }

            System.out.println(position+" : "+progress+" "+count_p1+" "+count_p2);

            ViewGroup.LayoutParams params = holder.progress_person1.getLayoutParams();
            // Pixel width is the bar width at full progress times the share, e.g. 1040 * 0.75 =
            // 780; requestLayout is needed because editing the params in place does not trigger a
            // layout pass.
            params.width = (int) (device_width * progress);
            holder.progress_person1.requestLayout();

            boolean new_response = check_new_response.optBoolean(position);

            boolean new_clash = false;

            // Both values are in seconds; a clash counts as new only when its date is strictly
            // later than the saved one, so an equal date does not count.
            if(last_date != null){

                double last = Double.valueOf(last_date);
                double date = post.getDouble("date");

                if(date>last){
                    new_clash = true;
                }

            }

            // The "new clash" badge takes precedence over the "new response" badge when both
            // apply.
            if(new_clash) {
                holder.message.setVisibility(View.VISIBLE);
                holder.message.setText(" Nouveau ");
                holder.message.setBackgroundColor(Color.rgb(0, 125, 255));
            }
            else if(new_response){
                holder.message.setVisibility(View.VISIBLE);
                holder.message.setText(" Nouvelle réponse ");
                holder.message.setBackgroundColor(Color.rgb(255, 5, 0));
            }else{
                holder.message.setVisibility(View.GONE);
            }

            if(twitter_mode){

                // The flag is compared as the text "1"; any other value hides the icon.
                if(post.getString("certified_twitter_person1").equals("1")){
                    holder.certified1.setVisibility(View.VISIBLE);
                }else{
                    holder.certified1.setVisibility(View.GONE);
                }

                if(post.getString("certified_twitter_person2").equals("1")){
                    holder.certified2.setVisibility(View.VISIBLE);
                }else{
                    holder.certified2.setVisibility(View.GONE);
                }

            }

        } catch (JSONException e) {
            // When a read fails, the fields after it keep whatever a recycled view showed before.
            e.printStackTrace();
        }

        return convertView;

    }
}
