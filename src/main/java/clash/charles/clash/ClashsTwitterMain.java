/*
 * Hosts three swipeable pages of clashs: the user's own timeline, the certified feed and the full
 * feed. Each page has a tab title. onActivityCreated builds the pager once, and onResume installs
 * the toolbar each time. In the toolbar, tapping the title scrolls the visible page to its top and
 * the add button explains how to submit a clash. Activity results sent to this fragment are passed
 * on to the timeline page.
 */
package clash.charles.clash;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import clash.charles.clash.API.API_Clash;
import clash.charles.clash.utils.BaseFragment;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.List;

public class ClashsTwitterMain extends BaseFragment {

    private Tracker mTracker;
    private Context mContext;
    private Activity mActivity;
    private ViewPager pager;
    PagerAdapterRegister adapter;

    private Toolbar toolbar;
    private View rootView;
    private API_Clash shared;

    public ClashsTwitterMain() { }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        mContext = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        if (rootView == null) {
            // The root view is inflated once and reused, and it is detached from any earlier
            // parent before being returned.
            rootView = inflater.inflate(R.layout.clashs_twitter_main, container, false);
        } else if (rootView.getParent() != null) {
            ((ViewGroup) rootView.getParent()).removeView(rootView);
        }

        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // The result is forwarded to the timeline page, since the host delivers it to this
        // fragment and not to the page.
        adapter.my_timeline.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onResume() {

        super.onResume();

        String name = "Clashs Twitter Main";
        Log.i("Timenote", "Setting screen name: " + name);
        mTracker.setScreenName(name);
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        // The toolbar is found and set up again on every resume. The host activity must be an
        // AppCompatActivity to take it as the support action bar.
        toolbar = (Toolbar)rootView.findViewById(R.id.clashs_twitter_bar);

        if (toolbar != null) {

            ((AppCompatActivity)mActivity).setSupportActionBar(toolbar);

            // The default text title is cleared, and the tappable title view inside the toolbar is
            // used instead.
            toolbar.setTitle(null);

            ImageView title = (ImageView)toolbar.findViewById(R.id.title);

            title.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    scrollToTop();
                }
            });

            ImageButton add = (ImageButton)toolbar.findViewById(R.id.add);

            add.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);

                    builder.setTitle("Ajouter un clash")
                            .setMessage("Pour ajouter un clash Twitter, répondez au dernier tweet du clash en nous mentionnant (@appli_exemple) avec le hashtag #ClashTwitter")
                            .setPositiveButton("Ok !", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) { }
                            });

                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
            });
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        Main application = (Main)getActivity().getApplication();
        mTracker = application.getDefaultTracker();

        mActivity = getActivity();

        if (shared == null) {

            shared = Main.getApi();
            // The pager and the tab strip are looked up in the activity's view tree, so this
            // fragment's layout must already be attached there. Pages are added through the
            // activity's fragment manager.
            pager = (ViewPager)mActivity.findViewById(R.id.pager_clash);
            adapter = new PagerAdapterRegister(((TabBar)mActivity).getSupportFragmentManager());
            pager.setAdapter(adapter);

            TabLayout titleIndicator = (TabLayout)mActivity.findViewById(R.id.titles);
            titleIndicator.setupWithViewPager(pager);

            // The pages are assigned after setAdapter, and notifyDataSetChanged then asks the
            // pager to refresh its pages from getItem.
            adapter.my_timeline = new ClashsMyTimeline();
            adapter.tous = ClashsTwitter.newInstance(false);
            adapter.certified = ClashsTwitter.newInstance(true);

            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Scrolls the page that is currently selected in the pager.
     */
    public void scrollToTop() {
        adapter.scrollToTop(pager.getCurrentItem());
    }

    /**
     * Positions are fixed: 0 is the timeline, 1 is the certified feed and 2 is the full feed. The
     * titles list and getCount (3) must stay in that same order.
     */
    class PagerAdapterRegister extends FragmentStatePagerAdapter {

        public Fragment my_timeline, tous, certified;
        public List<Fragment> list = new ArrayList<>();
        public List<String> titles = new ArrayList<>();

        public PagerAdapterRegister(FragmentManager fm) {
            super(fm);

            titles.add("Mes amis");
            titles.add("Certifiés");
            titles.add("Tous");
        }

        public void scrollToTop(int current) {
            // Each page is cast to its own fragment class before scrolling. A position outside 0
            // to 2 does nothing.
            if (current == 2)  ((ClashsTwitter)tous).scrollToTop();
            else if (current == 1) ((ClashsTwitter)certified).scrollToTop();
            else if (current == 0) ((ClashsMyTimeline)my_timeline).scrollToTop();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }

        @Override
        public Fragment getItem(int index) {
            if (index == 2) return tous;
            else if (index == 1) return certified;
            else if (index == 0) return my_timeline;

            // Any position outside the three pages gets no fragment.
            return null;
        }

        /**
         * After a re-creation the pager hands back the page fragments it restored without calling
         * getItem, so the fields are pointed at the fragments it shows.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Fragment fragment = (Fragment)super.instantiateItem(container, position);
            if (position == 2) tous = fragment;
            else if (position == 1) certified = fragment;
            else if (position == 0) my_timeline = fragment;
            return fragment;
        }

        @Override
        public int getCount() { return 3; }
    }
}
