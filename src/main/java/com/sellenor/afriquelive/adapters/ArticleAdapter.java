/*
 * Binds a list of string maps to RecyclerView cards, where each map's keys decide whether a row is
 * a separator, footer, native express ad or article. An article row may also carry a second
 * article, parsed from a JSON "right_feed" value and shown on the right. Because getItemViewType
 * returns the position, onCreateViewHolder receives that position and inspects the map there to
 * pick a layout and a view kind. onBindViewHolder then fills the holder from the same map. Ad rows
 * load an AdMob native express view at most once per position, tracked in mAdsList, with the load
 * posted to the main looper.
 */
package com.sellenor.afriquelive.adapters;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.sellenor.afriquelive.R;
import com.sellenor.afriquelive.uiutils.lib.ImageLoader;
import com.sellenor.afriquelive.utils.Utils;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.NativeExpressAdView;
import com.google.gson.Gson;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Adapter to bind a list of articles, ads, separators and footers to a view
 */
public class ArticleAdapter extends RecyclerView.Adapter<ArticleViewHolder> {
    private static final String TAG = ArticleAdapter.class.getName();


    /**
     * Adapter View
     */
    public static int VIEW_TYPE_NORMAL = 0;
    public static int VIEW_TYPE_LARGE = 1;
    public static int VIEW_TYPE_VERTICAL = 2;
    public static int VIEW_TYPE_FOOTER = 3;


    /**
     * List of articles
     */
    private List<HashMap<String, String>> mArticleList = new ArrayList<HashMap<String, String>>();
    /**
     * Static, so the activity from the most recently constructed adapter is the one every adapter
     * passes to its view holders.
     */
    private static Activity mContext;

    ImageLoader mIloader;

    /**
     * Layout for articles with neither a right feed nor a usable image; the four-argument
     * constructor replaces it.
     */
    int mArticleView = R.layout.article_grid_item;

    ArticleClickListener mOnClickList;

    private Gson gson = new Gson();

    boolean mDeco = false;

    /**
     * Constructor
     *
     * @param context  Activity Context
     * @param articles Initial articles to be bound to the view
     */
    public ArticleAdapter(Activity context,
                          List<HashMap<String, String>> articles, ArticleClickListener onClick) {
        this.mArticleList = articles;
        this.mContext = context;
        this.mOnClickList = onClick;
        this.mIloader = ImageLoader.getInstance(context);
        this.mCtxt = new WeakReference<Context>(context);
    }


    public ArticleAdapter(Activity context,
                          List<HashMap<String, String>> articles, ArticleClickListener onClick, int articelView) {
        this.mArticleList = articles;
        this.mContext = context;
        this.mOnClickList = onClick;
        this.mIloader = ImageLoader.getInstance(context);
        this.mArticleView = articelView;
        this.mCtxt = new WeakReference<Context>(context);
    }

    /**
     * Read by fetchAd and getExpressAdView to reach resources, the layout inflater and the main
     * looper.
     */
    WeakReference<Context> mCtxt;


    /**
     * Ad views keyed by adapter position, so an ad is fetched only the first time a holder is
     * created for that position.
     */
    private Map<Integer, NativeExpressAdView> mAdsList = new HashMap<Integer, NativeExpressAdView>();

    /**
     * @param adview Ad View
     */
    protected synchronized void fetchAd(final NativeExpressAdView adview) {
        Log.i(TAG, "Fetching Ad now");
        final Context context = mCtxt.get();

        Handler handler;

        handler = new Handler(context.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                adview.setAdListener(new AdListener() {
                    @Override
                    public void onAdFailedToLoad(int erroCode) {
                        Log.i("ADS", "onAdFailedToLoad " + erroCode);
                    }

                    @Override
                    public void onAdLoaded() {
                        super.onAdLoaded();
                    }
                });
                try {
                    adview.loadAd(getAdRequester());
                } catch (IllegalStateException e) {
                }
            }
        });

    }

    /**
     * Inflates the ad row layout without a parent and assigns the banner unit id only when the
     * layout did not already set one; the viewGroup argument is not used.
     */
    private ViewGroup getExpressAdView(ViewGroup viewGroup) {
        Context context = mCtxt.get();
        context.getResources().getConfiguration();

        ViewGroup nativAds = (ViewGroup) ((LayoutInflater) context.
                getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.list_item_ads, null, false);
        NativeExpressAdView adView = (NativeExpressAdView) nativAds.findViewById(R.id.adView);

        if (adView.getAdUnitId() == null) {
            adView.setAdUnitId(context.getString(R.string.ACTUAL_BANNER_AD_UNIT_ID));
        }
        return nativAds;

    }

    /**
     * @return AdRequest
     */
    protected synchronized AdRequest getAdRequester() {
        AdRequest request = new AdRequest.Builder()
                .addTestDevice("08DB7E0E7FB0E011A06FA00C755A750C")
                .addTestDevice("DFC48F317DEF1007D15CBF2B0D35EBE3")
                .addTestDevice("A820B949B8D9FFD3753F7A4E0E5B298F")
                .build();
        return request;
    }

    /**
     * @return the number of articles
     */
    @Override
    public int getItemCount() {
        return mArticleList.size();
    }


    @Override
    public int getItemViewType(int position) {
        // Returning the position makes every row its own view type, so a holder is only reused for
        // the same position and onCreateViewHolder's second argument is the row index; a list of
        // 50 rows yields 50 types.
        return position;
    }

    @Override
    public void onBindViewHolder(ArticleViewHolder articleViewHolder, int position) {
        // The right-hand feed is parsed before the early return; if its JSON is malformed the
        // exception is dropped, has_right stays false and the row binds as a single article.
        HashMap<String, String> article = mArticleList.get(position);
        boolean has_right = false;

        HashMap<String, String> article_right = null;
        String json_right = article.get("right_feed");

        if (json_right != null) {
            try {
                article_right = gson.fromJson(json_right, HashMap.class);
                has_right = true;
            } catch (Exception eee) {

            }
        }

        // Ad and footer rows bind nothing here; their views come complete from onCreateViewHolder.
        if (article.containsKey("AdsViewType") || article.containsKey("footer")) {
            return;
        }
        // Replace the contents of a view
        // (invoked by the layout manager)

        // Variable Decl
        String title = article.get("title");
        String category = article.get("category");
        String desc = article.get("description");
        desc = desc != null ? desc : "...";
        String pubDate = article.get("pubdate");
        String image_url = article.get("image");
        String link = article.get("link");
        String readed = article.get("readed");
        String seek = article.get("seek");
        String sponsorised = article.get("sponsorised");
        String alert = article.get("alert");
        String source = article.get("maintitle");
        // With no main title the source name is derived from the article link by
        // Utils.getNameFromUrl.
        if (source == null || source.equals("")) source = Utils.getNameFromUrl(link);

        // Only the exact string "1" marks an alert, and only "yes" marks an article as read.
        boolean is_alert = (alert != null && alert.equals("1")) ? true : false;

        boolean r = (readed != null && readed.equals("yes")) ? true : false;
        articleViewHolder.setTitle(title, desc, r, is_alert);
        articleViewHolder.setPubdate(Utils.formatDate(pubDate), is_alert);
        articleViewHolder.setSubTitle(desc, r);
        articleViewHolder.setImage(image_url, link, title, false, seek);
        articleViewHolder.setSponsorizedView(sponsorised);
        articleViewHolder.setFavImage(link);
        articleViewHolder.setAuthor(source, is_alert);

        // Collapses the expandable section without animation, so a holder expanded earlier is
        // shown closed when bound again.
        if (articleViewHolder.vExpandableLayout != null)
            articleViewHolder.vExpandableLayout.setExpanded(false, false);


        // The right half is bound only when parsing produced a non-empty map; a right_feed of "{}"
        // leaves the right side untouched.
        if (has_right && article_right != null && !article_right.isEmpty()) {

            article = article_right;
            // Variable Decl
            String title_r = article.get("title");
            String category_r = article.get("category");
            String desc_r = article.get("description");
            String sponsorised_r = article.get("sponsorised");
            desc_r = desc_r != null ? desc_r : "...";
            String pubDate_r = article.get("pubdate");
            String image_url_r = article.get("image");
            String link_r = article.get("link");
            String readed_r = article.get("readed");
            String source_r = article.get("maintitle");
            if (source_r == null || source_r.equals("")) source_r = Utils.getNameFromUrl(link_r);

            r = (readed_r != null && readed_r.equals("yes")) ? true : false;
            articleViewHolder.setTitle_R(title_r, desc_r, r, is_alert);
            articleViewHolder.setPubdate_R(Utils.formatDate(pubDate_r), is_alert);
            articleViewHolder.setSubTitle_R(desc_r, r);
            // set the vertical View
            articleViewHolder.setImage_R(image_url_r, link_r, title_r, false, seek);
            articleViewHolder.setSponsorizedView_R(sponsorised_r);
            articleViewHolder.setFavImage_R(link_r);
            articleViewHolder.setAuthor_R(source_r, is_alert);

            if (articleViewHolder.vExpandableLayout_R != null)
                articleViewHolder.vExpandableLayout_R.setExpanded(false, false);

        }

    }

    @Override
    public ArticleViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // Create a new view.
        View v;
        int vtype = VIEW_TYPE_NORMAL;
        ViewGroup viewadsContainer = null;
        // Because of getItemViewType, i is the row position here, so the map at that index decides
        // the layout.
        HashMap<String, String> article = mArticleList.get(i);
        boolean has_right = false;
        String image_url = article.get("image");
        String json_right = article.get("right_feed");
        if (json_right != null) {
            has_right = true;
        }

        // Checks run in order: separator, footer, ad, then article, so a map carrying both
        // "separator" and "footer" is shown as a separator.
        if (!article.containsKey("separator")) {
            // base view Obtention
            if (article.containsKey("footer")) {
                v = LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.article_footer_grid_item, viewGroup, false);
                vtype = VIEW_TYPE_FOOTER;
            } else if (article.containsKey("AdsViewType")) {
                viewadsContainer = getExpressAdView(viewGroup);

                // A position already in mAdsList gets a freshly inflated container without another
                // fetch; only the first creation at a position issues a load.
                if (mAdsList.containsKey(i)) {
                    NativeExpressAdView u = mAdsList.get(i);
                } else {
                    NativeExpressAdView itemPub = (NativeExpressAdView) viewadsContainer.findViewById(R.id.adView);
                    fetchAd(itemPub);
                    mAdsList.put(i, itemPub);
                }
                v = viewadsContainer;
            } else {
                if (this.mArticleView != R.layout.article_grid_item) {
                }
                // Article layout precedence: any right_feed value gives the side-by-side card,
                // otherwise an image other than empty or "NONE" gives the top-image card,
                // otherwise mArticleView; an image of "NONE" therefore falls through to the
                // default layout.
                if (has_right) {
                    v = LayoutInflater.from(viewGroup.getContext())
                            .inflate(R.layout.article_card_side_item, viewGroup, false);
                    vtype = VIEW_TYPE_VERTICAL;

                } else if (image_url != null && !image_url.equals("") && !image_url.equals("NONE")) {
                    v = LayoutInflater.from(viewGroup.getContext())
                            .inflate(R.layout.article_card_top_item, viewGroup, false);
                    vtype = VIEW_TYPE_LARGE;
                } else {
                    v = LayoutInflater.from(viewGroup.getContext())
                            .inflate(mArticleView, viewGroup, false);
                }
                // Only article views carry their map as a tag; separator, ad and footer views do
                // not.
                v.setTag(article);
            }

        } else {
            v = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.article_separator_item, viewGroup, false);

        }
        // vtype stays VIEW_TYPE_NORMAL for separators, ads and the default article layout, and the
        // holder receives the whole list along with the click listener.
        ArticleViewHolder pavh = new ArticleViewHolder(this.mContext, this.mArticleList, v, vtype, mOnClickList);
        return pavh;

    }


    /**
     * Handed to every holder created here; implementations receive an article's map.
     */
    public interface ArticleClickListener {
        void onClick(Map<String, String> newsContent);
    }

}
