/*
 * Binds article data to one RecyclerView row in one of three layouts: a normal row showing one
 * article, a vertical row split into left and right article halves, or a footer that binds
 * nothing. The constructor looks up the child views once and attaches click listeners, which later
 * recover the holder through the tags set on those views. The adapter then calls the setters; each
 * _R variant does the same work as its plain counterpart, but on the right half. Clicks on the
 * left article, and the left share button, read the article map at the holder's position in the
 * shared list. Clicks and shares on the right half instead decode that map's "right_feed" JSON
 * string.
 */
package com.sellenor.afriquelive.adapters;

import android.app.Activity;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.sellenor.afriquelive.R;
import com.sellenor.afriquelive.uiutils.lib.ImageLoader;
import com.sellenor.afriquelive.utils.Utils;
import com.google.gson.Gson;
import com.evrolor.expandablelayout.ExpandableLayout;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.HashMap;
import java.util.List;

public class ArticleViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{

    /**
     * Static, so every holder shares it, and it refers to the activity passed to the most recently
     * constructed holder; Picasso loads and the alert fade-in use it.
     */
    private static Activity mContext;
    ImageLoader mIloader ;
    /**
     * The constructor always overwrites this with its viewtype argument.
     */
    int view_type= ArticleAdapter.VIEW_TYPE_NORMAL;


    /**
     * Views of the single article in a normal row, or of the left half in a vertical row.
     */
    protected TextView vTitle, vSubTitle, vAuthor, vPubdate;
    protected View vSponsorizedView;
    protected ImageView vFavIcon, vExpandToggle, vShareFeed, vImage;
    ExpandableLayout  vExpandableLayout;
    protected ViewGroup mFeedView ;

    /**
     * Right-half counterparts, looked up only for VIEW_TYPE_VERTICAL; in other row types they stay
     * null, which is why the _R setters return early on null.
     */
    protected TextView vTitle_R, vSubTitle_R, vAuthor_R, vPubdate_R;
    protected View vSponsorizedView_R;
    protected ImageView vFavIcon_R, vExpandToggle_R, vShareFeed_R, vImage_R ;
    ExpandableLayout  vExpandableLayout_R;
    protected ViewGroup mFeedView_R ;

    /**
     * The list the adapter displays; click handlers index it by the holder's position to find the
     * clicked article's map.
     */
    private List<HashMap<String, String> > mArticleList ;
    ArticleAdapter.ArticleClickListener mOnClickList;

    public ArticleViewHolder(Activity ctx, List<HashMap<String, String> > list, View v, int viewtype, ArticleAdapter.ArticleClickListener onClick ) {
        super(v);
        mContext = ctx;
        mIloader= ImageLoader.getInstance(ctx);
        view_type =viewtype;
        mArticleList = list;
        mOnClickList = onClick;


        // Footer rows look up no views, so every view field stays null and the null-checking
        // setters do nothing.
        if(viewtype== ArticleAdapter.VIEW_TYPE_FOOTER) {
            return;
        }

        // In a normal row the whole item view is the article, so its children are looked up
        // directly on it.
        View vLeft = v;

        if(viewtype==ArticleAdapter.VIEW_TYPE_VERTICAL){
            vLeft = v.findViewById(R.id.vr_left_view);
            View vRight = v.findViewById(R.id.vr_right_view);

            // If either half is missing, the constructor stops here, so neither half gets its
            // views or listeners.
            if(vLeft==null || vRight==null ) return; // skip child retrieval

            vTitle_R = (TextView)vRight.findViewById(R.id.vsub_title);
            vSubTitle_R = (TextView)vRight.findViewById(R.id.vtitle);
            vImage_R = (ImageView) vRight.findViewById(R.id.vimage);
            vSponsorizedView_R = vRight.findViewById(R.id.vsponsorized);
            mFeedView_R =  (ViewGroup)vRight.findViewById(R.id.feed_container);
            vShareFeed_R = (ImageView) vRight.findViewById(R.id.vshare);
            vFavIcon_R = (ImageView) vRight.findViewById(R.id.vfav_icon);
            vAuthor_R = (TextView)vRight.findViewById(R.id.vauthor);
            vPubdate_R = (TextView)vRight.findViewById(R.id.vpubdate);
            vExpandToggle_R = (ImageView) vRight.findViewById(R.id.vexpand_toggle);
            // The share view is used here without a null check, so any layout that has the toggle
            // must also contain the share view.
            if(vExpandToggle_R!=null) {
                vExpandToggle_R.setOnClickListener(mOnToggleExpensionClickListener_R);
                vExpandToggle_R.setTag(this); // start even before binding
                vExpandableLayout_R = (ExpandableLayout) vRight.findViewById(R.id.expandable_artcle_layout);

                // The right-half share button uses its own listener, which shares the right_feed
                // article rather than the row's own item.
                vShareFeed_R.setOnClickListener(mOnShareClickListener_R);
                vShareFeed_R.setTag(this);
            }

            vRight.setTag(this); // start even before binding
            // Right-half clicks go to a separate listener that decodes the right_feed JSON instead
            // of passing the row map.
            vRight.setOnClickListener(mRigthViewClickListener);
        }

        vTitle = (TextView)vLeft.findViewById(R.id.vsub_title);
        vSubTitle = (TextView)vLeft.findViewById(R.id.vtitle);
        vImage = (ImageView) vLeft.findViewById(R.id.vimage);
        vSponsorizedView = vLeft.findViewById(R.id.vsponsorized);
        mFeedView =  (ViewGroup)vLeft.findViewById(R.id.feed_container);
        vShareFeed = (ImageView) vLeft.findViewById(R.id.vshare);
        vFavIcon = (ImageView) vLeft.findViewById(R.id.vfav_icon);
        vAuthor = (TextView)vLeft.findViewById(R.id.vauthor);
        vPubdate = (TextView)vLeft.findViewById(R.id.vpubdate);
        vExpandToggle = (ImageView) vLeft.findViewById(R.id.vexpand_toggle);

        if(vExpandToggle!=null) {
            vExpandToggle.setOnClickListener(mOnToggleExpensionClickListener);
            vExpandToggle.setTag(this); // start even before binding
            vExpandableLayout = (ExpandableLayout) vLeft.findViewById(R.id.expandable_artcle_layout);

            vShareFeed.setOnClickListener(mOnShareClickListener);
            vShareFeed.setTag(this);
        }

        vLeft.setTag(this); // start even before binding
        // The holder itself handles clicks on the left or single article.
        vLeft.setOnClickListener(this);
    }

    /**
     * Alert rows get white title text on the alert colour, the same colour on the container, and a
     * fade-in; other rows clear the title background and reset the container to white, so a
     * recycled alert row loses its colours. vTitle is not null-checked, so this must not be called
     * on a footer holder.
     */
    public void setTitle(String title, String sub_title,  boolean is_read, boolean alert ){
        // Undoes doubled escaping, for example "&amp;amp;" becomes "&amp;" and "&;" becomes "&",
        // before Html.fromHtml decodes it.
        title= title.replace("&;","&").replace("amp;","");
        if(! alert) {
            if(is_read){
                // Read titles use alpha 0xe6 instead of 0xff, so they appear slightly faded
                // compared with unread ones.
                vTitle.setTextColor(Color.parseColor("#e6555555"));
            }
            else {
                vTitle.setTextColor(Color.parseColor("#ff555555"));
            }
            vTitle.setBackground(null);
            if (mFeedView != null) mFeedView.setBackgroundColor(Color.WHITE);
        } else {
            vTitle.setTextColor(Color.parseColor("#ffffff"));
            vTitle.setBackgroundColor(Color.parseColor("#de001a"));

            if (mFeedView != null){
                mFeedView.setBackgroundColor(Color.parseColor("#de001a"));
            }
        }
        // Alert titles get a fixed HTML prefix as a marker; the text is then parsed as HTML, so
        // tags and entities in the title are rendered rather than shown literally.
        vTitle.setText(Html.fromHtml(alert? "&nbsp; &#9679; "+title: ""+title));

        if(alert){
            vTitle.startAnimation(AnimationUtils.loadAnimation(mContext, android.R.anim.fade_in));
        }
    }

    /**
     * Does nothing when the row has no right half.
     */
    public void setTitle_R(String title, String sub_title,  boolean is_read, boolean alert ){
        if(vTitle_R==null) return;

        title= title.replace("&;","&").replace("amp;","");
        if(! alert) {
            if(is_read){
                vTitle_R.setTextColor(Color.parseColor("#e6555555"));
            }
            else {
                vTitle_R.setTextColor(Color.parseColor("#ff555555"));
            }
            vTitle_R.setBackground(null);
            if (mFeedView_R != null) mFeedView_R.setBackgroundColor(Color.WHITE);
        } else {
            vTitle_R.setTextColor(Color.parseColor("#ffffff"));
            vTitle_R.setBackgroundColor(Color.parseColor("#de001a"));

            if (mFeedView_R != null){
                mFeedView_R.setBackgroundColor(Color.parseColor("#de001a"));
            }
        }
        vTitle_R.setText(Html.fromHtml(alert? "&nbsp; &#9679; "+title: ""+title));

        if(alert){
            vTitle_R.startAnimation(AnimationUtils.loadAnimation(mContext, android.R.anim.fade_in));
        }
    }

    /**
     * The CharSequence is cast to String before HTML parsing, so callers must pass a String;
     * unread subtitles use alpha 0xcc, more transparent than read ones at 0xe6.
     */
    public void setSubTitle(CharSequence title,  boolean is_read){
        if(vSubTitle==null) return;

        if(is_read){
            vSubTitle.setTextColor(Color.parseColor("#e6555555"));
        }
        else {
            vSubTitle.setTextColor(Color.parseColor("#cc555555"));
        }
        vSubTitle.setText(Html.fromHtml((String) title));
    }

    public void setSubTitle_R(CharSequence title,  boolean is_read){
        if(vSubTitle_R==null) return;

        if(is_read){
            vSubTitle_R.setTextColor(Color.parseColor("#e6555555"));
        }
        else {
            vSubTitle_R.setTextColor(Color.parseColor("#cc555555"));
        }
        vSubTitle_R.setText(Html.fromHtml((String) title));
    }

    /**
     * White on an alert, else the layout's grey, so a recycled view never keeps the alert colour.
     */
    public void setAuthor(String author,  boolean alert){
        if(vAuthor==null) return;

        vAuthor.setTextColor(alert ? Color.WHITE : vAuthor.getResources().getColor(R.color.caurysgrey));
        vAuthor.setText(author);
    }

    public void setAuthor_R(String author,  boolean alert){
        if(vAuthor_R==null) return;

        vAuthor_R.setTextColor(alert ? Color.WHITE : vAuthor_R.getResources().getColor(R.color.caurysgrey));
        vAuthor_R.setText(author);
    }

    /**
     * Only a non-empty date goes through Utils.formatDate; a null or empty string is passed to
     * setText unchanged, which clears the text.
     */
    public void setPubdate(String pubdate,  boolean alert){
        if(vPubdate==null) return;

        if(pubdate!=null && !pubdate.equals("")) {
            pubdate = Utils.formatDate(pubdate);
        }

        vPubdate.setTextColor(alert ? Color.WHITE : vPubdate.getResources().getColor(R.color.caurysgrey));
        vPubdate.setText(pubdate);
    }

    public void setSponsorizedView(String sponsorised){
    }

    public void setSponsorizedView_R(String sponsorised){
    }

    public void setPubdate_R(String pubdate,  boolean alert){
        if(vPubdate_R==null) return;

        if(pubdate!=null && !pubdate.equals("")) {
            pubdate = Utils.formatDate(pubdate);
        }

        vPubdate_R.setTextColor(alert ? Color.WHITE : vPubdate_R.getResources().getColor(R.color.caurysgrey));
        vPubdate_R.setText(pubdate);
    }

    /**
     * The image source depends on image_url. Null or empty lets ImageLoader find an image from the
     * article URL using seek. The literal NONE hides the view. Any other value is cached under the
     * title and loaded by Picasso. For example, a NONE bind sets the view to GONE; a later bind of
     * the same recycled view with a real URL shows it again only when Picasso succeeds.
     */
    public void setImage(String image_url, String article_url, String title, boolean has_related, String seek){

        if(vImage!=null) {
            //Clear image
            vImage.setImageBitmap(null);

            if (image_url != null && !image_url.equals("")) {
                if(image_url.equals("NONE")) vImage.setVisibility(View.GONE);
                else{
                    mIloader.addArticleImageUrlToCache(title, image_url);
                    Picasso.with(mContext).load(image_url).into(vImage, new Callback() {
                        @Override
                        public void onSuccess() {
                            vImage.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onError() {
                            // On failure the view is hidden only for articles with related items;
                            // otherwise it stays visible but empty, since its bitmap was cleared
                            // before the load.
                            if (has_related)
                                vImage.setVisibility(View.GONE);
                        }
                    });
                }
            } else {
                // Set visible because an earlier bind of this recycled view may have hidden it.
                vImage.setVisibility(View.VISIBLE);
                vImage.setTag(article_url);
                mIloader.DisplayImageFromActicle(article_url, title, vImage, seek);
            }
        }
    }

    /**
     * Does nothing when the row has no right image.
     */
    public void setImage_R(String image_url, String article_url, String title, boolean has_related, String seek){

        if(vImage_R!=null) {
            //Clear image
            vImage_R.setImageBitmap(null);

            if (image_url != null && !image_url.equals("")) {
                if(image_url.equals("NONE")) vImage_R.setVisibility(View.GONE);
                else{
                    mIloader.addArticleImageUrlToCache(title, image_url);
                    Picasso.with(mContext).load(image_url).into(vImage_R, new Callback() {
                        @Override
                        public void onSuccess() {
                            vImage_R.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onError() {
                            if (has_related)
                                vImage_R.setVisibility(View.GONE);
                        }
                    });
                }
            } else {
                vImage_R.setVisibility(View.VISIBLE);
                vImage_R.setTag(article_url);
                mIloader.DisplayImageFromActicle(article_url, title, vImage_R, seek);
            }
        }
    }

    public void setFavImage(String article_url){
    }

    public void setFavImage_R(String article_url){
    }


    // Expension Toggle Click Listener
    private View.OnClickListener mOnToggleExpensionClickListener = new View.OnClickListener() {
        // Field initializers run before the constructor body, so this listener already exists when
        // the constructor attaches it. It gets the holder from the toggle's tag and opens or
        // closes the left expandable area; rows without one ignore the click.
        @Override
        public void onClick(View v) {

            ArticleViewHolder viewHolder = (ArticleViewHolder) v.getTag();

            if(viewHolder.vExpandableLayout != null) {
                viewHolder.vExpandableLayout.toggleExpansion();
            }
        }
    };

    // Expension Toggle Click Listener
    private View.OnClickListener mOnToggleExpensionClickListener_R = new View.OnClickListener() {
        // Opens or closes the right half's expandable area in the same way.
        @Override
        public void onClick(View v) {

            ArticleViewHolder viewHolder = (ArticleViewHolder) v.getTag();

            if(viewHolder.vExpandableLayout_R != null) {
                viewHolder.vExpandableLayout_R.toggleExpansion();
            }
        }
    };

    // Right view click listener - secondary feeds
    View.OnClickListener mRigthViewClickListener =  new View.OnClickListener() {
        // Reads the row's right_feed entry, a JSON object stored as a string, parses it with Gson
        // into a map, and passes that map to the article listener. Rows without right_feed ignore
        // the click, and any exception from parsing or from the listener is caught and dropped.
        @Override
        public void onClick(View v) {
            ArticleViewHolder viewHolder = (ArticleViewHolder) v.getTag();
            // The holder's position indexes mArticleList, so this list must stay the same one the
            // adapter is showing.
            HashMap<String, String> item= mArticleList.get(viewHolder.getPosition()) ;
            String right_feed_json = item.get("right_feed");

            if(right_feed_json!=null){
                try {
                    // parse from json
                    Gson gson = new Gson();
                    HashMap<String, String> right_feed_item = gson.fromJson(right_feed_json, HashMap.class);
                    mOnClickList.onClick(right_feed_item);
                } catch (Exception e){

                }
            }
        }
    };


    // Share Click Listener
    private View.OnClickListener mOnShareClickListener = new View.OnClickListener() {
        // Shares the row's own title and link through Utils.share.
        @Override
        public void onClick(View v) {
            ArticleViewHolder viewHolder = (ArticleViewHolder) v.getTag();
            HashMap<String, String> item= mArticleList.get(viewHolder.getPosition()) ;
            String title = item.get("title");
            String link = item.get("link");

            // Share it
            Utils.share(mContext, title, link);
        }
    };

    // Share Click Listener
    private View.OnClickListener mOnShareClickListener_R = new View.OnClickListener() {
        // Shares the title and link from the decoded right_feed JSON rather than the row's own
        // fields. A missing right_feed, or an exception while parsing or sharing, leaves the click
        // with no effect.
        @Override
        public void onClick(View v) {
            ArticleViewHolder viewHolder = (ArticleViewHolder) v.getTag();
            HashMap<String, String> item= mArticleList.get(viewHolder.getPosition()) ;
            String right_feed_json;
            right_feed_json = item.get("right_feed");
            if(right_feed_json!=null){
                try {
                    Gson gson = new Gson();
                    HashMap<String, String> right_feed_item = gson.fromJson(right_feed_json, HashMap.class);

                    String title = right_feed_item.get("title");
                    String link = right_feed_item.get("link");

                    // Share it
                    Utils.share(mContext, title, link);
                } catch (Exception e){
                }
            }
        }
    };

    @Override
    public void onClick(View v) {
        // Passes the row's map at the current position unchanged to the adapter's listener.
        ArticleViewHolder viewHolder = (ArticleViewHolder) v.getTag();
        HashMap<String, String> item= mArticleList.get(viewHolder.getPosition()) ;
        mOnClickList.onClick(item);
    }
}
