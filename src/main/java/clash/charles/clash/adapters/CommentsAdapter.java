/*
 * Shows a list of comments with username, text, relative French date, vote score and buttons to
 * upvote, downvote or report. Each vote is applied at once to the score in the list's JSON entry
 * and shown; the server call through API_Clash then either records the user's vote in "value" or
 * undoes the score change and rebinds the list. Reporting hides the report button and shows a
 * spinner until the server answers, then opens a dialog. All edits change the entry objects of
 * mList in place and write them back through changeList.
 */
package clash.charles.clash.adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import clash.charles.clash.API.API_Clash;
import clash.charles.clash.Main;
import clash.charles.clash.R;

import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.ocpsoft.prettytime.PrettyTime;

public class CommentsAdapter extends BaseAdapter {


    private Context mContext;
    private Activity mActivity;
    private LayoutInflater mLayoutInflater;
    private PrettyTime prettyTime;

    private JSONArray mList;
    /**
     * API client fetched from Main at construction; every vote and report goes through it.
     */
    private API_Clash shared;

    public CommentsAdapter(Context context, JSONArray listPosts,  Activity activity) {

        mContext = context;
        mList = listPosts;
        mActivity = activity;
        prettyTime = new PrettyTime(new Locale("fr"));
        shared = Main.getApi();
        mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    }

    @Override
    public int getCount() {
        return mList.length();
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * The list holds all per-row state, so replacing it and notifying is enough; no other field
     * needs resetting.
     */
    public void updateList(JSONArray items){
        mList = items;
        notifyDataSetChanged();
    }

    private static class ViewHolder {

        TextView username;
        TextView comment;
        TextView date;
        TextView vote;
        ImageButton signal;
        ImageButton upvote;
        ImageButton downvote;
        ProgressBar progress;

    }

    @Override
    public View getView(final int i, View convertView, ViewGroup parent) {

        final ViewHolder holder;
        if (convertView == null) {

            holder = new ViewHolder();

            convertView = mLayoutInflater.inflate(R.layout.comment_cell, parent, false);

            holder.username = (TextView) convertView.findViewById(R.id.username);
            holder.comment = (TextView) convertView.findViewById(R.id.comment);
            holder.date = (TextView) convertView.findViewById(R.id.date);
            holder.vote = (TextView) convertView.findViewById(R.id.count_vote);

            holder.signal = (ImageButton) convertView.findViewById(R.id.signal);
            holder.upvote = (ImageButton) convertView.findViewById(R.id.upvote);
            holder.downvote = (ImageButton) convertView.findViewById(R.id.downvote);

            holder.progress = (ProgressBar) convertView.findViewById(R.id.progress);

            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        try {

            JSONObject post = mList.getJSONObject(i);
            holder.username.setText(post.getString("username"));
            holder.comment.setText(post.getString("text"));
            // The date is in seconds and is scaled to milliseconds for the formatter.
            holder.date.setText(prettyTime.format(new Date(Long.valueOf(post.getString("date"))*1000)));

            // A JSON null reads back from getString as the text "null", which here means the
            // comment has not been reported, so the button stays available.
            if(post.getString("id_signal")==null || post.getString("id_signal").equals("null"))
                holder.signal.setVisibility(View.VISIBLE);
            else
                holder.signal.setVisibility(View.GONE);

            // Each bind replaces the listeners so that a recycled row acts on the position now
            // bound to it, not the one it showed before.
            holder.signal.setOnClickListener(null);
            holder.signal.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        signal(i, holder);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });

            holder.downvote.setOnClickListener(null);
            holder.downvote.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        downvote(i, holder);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });

            holder.upvote.setOnClickListener(null);
            holder.upvote.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        upvote(i, holder);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });

            // "value" is the user's own vote: "1" marks an upvote, any other non-null text counts
            // as a downvote, and null means no vote; the active arrow is drawn dark grey and the
            // other light grey.
            if(post.getString("value")!=null && !post.getString("value").equals("null")) {

                if (post.getString("value").equals("1")) {
                    holder.upvote.setColorFilter(Color.parseColor("#555555"));
                    holder.downvote.setColorFilter(Color.parseColor("#aaaaaa"));
                } else {
                    holder.downvote.setColorFilter(Color.parseColor("#555555"));
                    holder.upvote.setColorFilter(Color.parseColor("#aaaaaa"));
                }

            }else{
                holder.downvote.setColorFilter(Color.parseColor("#aaaaaa"));
                holder.upvote.setColorFilter(Color.parseColor("#aaaaaa"));
            }

            updateUpvote(post,holder);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return convertView;

    }


    /**
     * Prefixes "+" to zero and positive scores: 5 shows "+5", 0 shows "+0", and -3 shows "-3"
     * unchanged.
     */
    private void updateUpvote(JSONObject post, ViewHolder holder) throws JSONException {

        int upvote = post.getInt("upvote");
        String up = "+";

        if(upvote<0)
            up = "";

        holder.vote.setText(up+post.getString("upvote"));

    }

    /**
     * Stores the entry back at position i; with a negative i the JSONException is only logged.
     */
    private void changeList(int i, JSONObject post) {

        try {
            mList.put(i, post);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Applies an upvote to the score before the server answers, and does nothing if the user's
     * vote is already "1".
     */
    private void upvote(final int i,  final ViewHolder holder) throws JSONException {

        final JSONObject post = mList.getJSONObject(i);
        boolean was_down = false;

        // No previous vote, so nothing needs removing and was_down stays false.
        if(post.getString("value")==null || post.getString("value").equals("null")) {}
        else if(post.getString("value").equals("1")) return;
        else if(post.getString("value").equals("-1")) was_down = true;

        holder.upvote.setColorFilter(Color.parseColor("#555555"));
        holder.downvote.setColorFilter(Color.parseColor("#aaaaaa"));

        final boolean finalWas_down = was_down;
        // With a previous downvote the score climbs by 2, removing the downvote and adding the
        // upvote: 5 becomes 7; without one, 5 becomes 6.
        post.put("upvote",(was_down ? 1 : 0)+(post.getInt("upvote")+1));
        changeList(i,post);

        updateUpvote(post,holder);

        // The server call answers through callbacks that keep post, i and holder; "value" changes
        // only once the server accepts the vote.
        shared.voteForComment(post.getString("id_comment"), "1", new API_Clash.SuccessfulBlock() {
            @Override
            public void success(JSONObject response) throws JSONException {

                boolean status = response.getBoolean("success");

                // Recording "1" makes a later upvote tap return early and tells a later downvote
                // to take 2 off.
                if(status){
                    post.put("value","1");
                    changeList(i,post);
                }
                else{
                    // Rolls back the vote. It subtracts the 2 added after a downvote (7 back to
                    // 5), or the 1 added otherwise. The rows are bound again from the list,
                    // since holder may show another comment by now.
                    int value = post.getInt("upvote");
                    post.put("upvote", value - 1 - ((finalWas_down ? 1 : 0)));
                    changeList(i, post);
                    notifyDataSetChanged();
                }

            }
        }, new API_Clash.FailedBlock() {
            @Override
            public void failed(Object response) {
                System.out.println("Error = " + response);

                try {

                    // A failed request rolls back exactly like a rejected one, by the same amount
                    // that was added.
                    int value = post.getInt("upvote");
                    post.put("upvote",value-1-((finalWas_down ? 1 : 0) ));
                    changeList(i,post);
                    notifyDataSetChanged();

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

    }

    /**
     * Mirror of upvote: does nothing if the user's vote is already "-1", and otherwise lowers the
     * score before the server answers.
     */
    private void downvote(final int i, final ViewHolder holder) throws JSONException {

        final JSONObject post = mList.getJSONObject(i);
        boolean was_up = false;

        if(post.getString("value")==null || post.getString("value").equals("null")) {}
        else if(post.getString("value").equals("-1")) return;
        else if(post.getString("value").equals("1")) was_up = true;

        holder.downvote.setColorFilter(Color.parseColor("#555555"));
        holder.upvote.setColorFilter(Color.parseColor("#aaaaaa"));

        final boolean finalWas_up = was_up;
        // With a previous upvote the score falls by 2: 5 becomes 3; without one, 5 becomes 4.
        post.put("upvote",post.getInt("upvote")-1-((was_up ? 1 : 0)));
        changeList(i,post);

        updateUpvote(post,holder);

        shared.voteForComment(post.getString("id_comment"),"-1", new API_Clash.SuccessfulBlock() {
            @Override
            public void success(JSONObject response) throws JSONException {

                boolean status = response.getBoolean("success");

                if(status){
                    // Recording "-1" makes a later downvote tap return early and tells a later
                    // upvote to add 2.
                    post.put("value","-1");
                    changeList(i,post);
                }else{
                    // Rolls back the vote, adding the 2 back after an upvote (3 returns to 5), or
                    // the 1 otherwise, and binds the rows again as upvote does.
                    int value = post.getInt("upvote");
                    post.put("upvote",value+1+((finalWas_up ? 1 : 0)));
                    changeList(i,post);
                    notifyDataSetChanged();
                }

            }
        }, new API_Clash.FailedBlock() {
            @Override
            public void failed(Object response) {

                System.out.println("Error = " + response);

                try {

                    // On a failed request the score is restored the same way as on a rejected one,
                    // then the rows are bound again.
                    int value = post.getInt("upvote");
                    post.put("upvote",value+1+((finalWas_up ? 1 : 0)));
                    changeList(i,post);
                    notifyDataSetChanged();

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });

    }

    /**
     * Reports the comment, keeping the button hidden and the spinner shown while the request is
     * pending.
     */
    private void signal(final int i, final ViewHolder holder) throws JSONException {

       final JSONObject post = mList.getJSONObject(i);

        holder.signal.setVisibility(View.GONE);
        holder.progress.setVisibility(View.VISIBLE);

        shared.signalComment(post.getString("id_comment"), new API_Clash.SuccessfulBlock() {

            @Override
            public void success(JSONObject response) throws JSONException {

                boolean status = response.getBoolean("success");

                if(status){
                    // Setting "id_signal" keeps the report button hidden whenever this row is
                    // bound again.
                    post.put("id_signal","1");
                    changeList(i, post);
                    showMessage("Reporté", "Ce commentaire a été signalé, merci !", "Super !");
                }else{
                    // On rejection the button comes back so the report can be tried again.
                    holder.signal.setVisibility(View.VISIBLE);
                    showMessage("Erreur", "Une erreur est survenue !", "Mince !");
                }

                holder.progress.setVisibility(View.GONE);

            }

        }, new API_Clash.FailedBlock() {
            @Override
            public void failed(Object response) {
                System.out.println("Error = " + response);
                // On a failed request the button and spinner are put back before the error dialog
                // is shown.
                holder.signal.setVisibility(View.VISIBLE);
                holder.progress.setVisibility(View.GONE);
                showMessage("Erreur", "Une erreur est survenue !", "Mince !");
            }
        });

    }

    /**
     * Builds the dialog on the activity; the single button has an empty listener, so pressing it
     * only closes the dialog.
     */
    public void showMessage(String title, String message, String message_button){
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setTitle(title)
                .setMessage(message)
                .setPositiveButton(message_button, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        builder.create().show();
    }

}
