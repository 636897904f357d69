/*
 * Renders comment maps as ListView chat bubbles, with the layout depending on who wrote the
 * comment. Own comments get a green, right-aligned bubble; other users' comments get an orange,
 * left-aligned bubble headed by the author's name, which is HTML-encoded. Each avatar is drawn as
 * a rounded placeholder first, then replaced by the image Picasso loads from the media host.
 * Tapping another user's avatar opens previewImage, a translucent dialog that shows the full
 * picture with 45-degree rotation buttons. The dialog's title is the author name found in the
 * static mDataHolder map under the avatar URL. URLs whose load failed are collected in
 * mFailedAvatar.
 */
package com.sellenor.afriquelive.adapters;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.sellenor.afriquelive.R;
import com.sellenor.afriquelive.uiutils.ImageLoader;
import com.ocpsoft.pretty.time.PrettyTime;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

public class CommentsAdapter extends SimpleAdapter {

	Context mContext;
	List<Map<String, String>> mData;

	/**
	 * Shared by every instance; it maps avatar URL to author name for previewImage. Entries are
	 * only added, never removed, and a later comment with the same URL overwrites the name.
	 */
	static Map<String, String> mDataHolder = new HashMap<String, String>();
	static List<String> mFailedAvatar = new ArrayList<String>();

	ImageLoader imageLoader;

	SimpleDateFormat mSimpleDateFormaterUTC;
	SimpleDateFormat mSimpleDateFormater;

	private PrettyTime mPrettyTime;
	private String mMe;
	String mFeedUser;
	View.OnClickListener mListener;
	View.OnClickListener mAvatarListener;
	/**
	 * Current preview rotation in degrees, changed in steps of 45 and reset to 0 whenever a
	 * preview image load finishes.
	 */
	private float mRotation;
	private Dialog mAvatarDialog;
	private LayoutInflater inflater;

	/**
	 * Caches the row's view lookups in the row's tag, so a recycled row skips findViewById.
	 */
	public static class ViewHolder {

		public ViewHolder() {
		}

		public TextView comment;
		public ImageView avatar;
		public ImageView my_avatar;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		final ViewHolder holder;

		Bitmap avatar_bmp;

		Map<String, String> entry = mData.get(position);

		View vi = convertView;
		if (convertView == null) {
			vi = inflater.inflate(R.layout.adapter_comment, null);
			holder = new ViewHolder();
			holder.comment = (TextView) vi.findViewById(R.id.id_comment);
			holder.avatar = (ImageView) vi.findViewById(R.id.avatar);
			holder.my_avatar = (ImageView) vi.findViewById(R.id.my_avatar);
			vi.setTag(holder);
		} else {
			holder = (ViewHolder) vi.getTag();
		}

		// Both avatars are hidden first because a recycled row may still show either one from its
		// previous comment.
		holder.my_avatar.setVisibility(View.GONE);
		holder.avatar.setVisibility(View.GONE);

		String comment_gmtime = null;
		Date date_comment_gmtime = null;
		// A "gmtime" key that is null or all zeros falls back to "created", and either value is
		// then parsed as UTC. A parse failure is only logged and leaves the date null.
		if (entry.containsKey("gmtime")) {
			comment_gmtime = entry.get("gmtime");
			if (comment_gmtime == null || comment_gmtime.equals("0000-00-00 00:00:00")) {
				if (entry.containsKey("created")) {
					comment_gmtime = entry.get("created");
				}
			}
			try {
				date_comment_gmtime = mSimpleDateFormaterUTC.parse(comment_gmtime);
			} catch (java.text.ParseException e) {
				e.printStackTrace();
			}
		}
		String comment_date = "";
		String created = null;
		// "created" is parsed in local time only when the UTC path produced no date; if both fail,
		// comment_date stays "".
		if (entry.containsKey("created") && date_comment_gmtime == null) {
			created = entry.get("created");
		}
		try {
			if (date_comment_gmtime == null && created != null) {
				date_comment_gmtime = mSimpleDateFormater.parse(created);
			}
			if (date_comment_gmtime != null) {
				comment_date = mPrettyTime.format(date_comment_gmtime);
			}
		} catch (java.text.ParseException e) {
		}
		String comment = "";
		if (entry.containsKey("comment")) {
			comment = entry.get("comment");
		}
		if (comment != null) {
			comment = comment.replace("'", "'");
		}
		String avatar = null;
		if (entry.containsKey("avatar")) {
			avatar = entry.get("avatar");
		}

		// A comment counts as the user's own when its feeduser equals mFeedUser, or when its name
		// equals a non-empty mMe.
		boolean is_me = false;
		if (entry.containsKey("name")) {
			if (entry.get("name") != null) {
				String remote_user = entry.get("feeduser");
				if (remote_user != null && mFeedUser != null && mFeedUser.equals(remote_user)) {
					is_me = true;
				}

				String name = entry.get("name");
				if (is_me || (mMe != null && !mMe.equals("") && mMe.equals(name))) {
					// The relative date is appended on a second line in small grey text inside the
					// bubble's HTML.
					String message = comment + "<br><small><font color='#848484'>" + comment_date + "</font></small>";
					holder.comment.setText(Html.fromHtml(message));
					holder.comment.setBackgroundResource(R.drawable.green_bubble);
					holder.comment.setGravity(Gravity.RIGHT);
					((LinearLayout) vi).setGravity(Gravity.RIGHT);

					// The rounded placeholder must succeed before any avatar is loaded; if it is
					// null, the view is set to transparent instead.
					avatar_bmp = imageLoader.getRoundedShapeFromResource(R.drawable.fb_no_avatar, -1);
					if (avatar_bmp != null) {
						holder.my_avatar.setImageBitmap(avatar_bmp);
						holder.my_avatar.setVisibility(View.VISIBLE);
						if (avatar != null && !avatar.equals("")) {
							String avatar_url = "https://media.example/img/profs/" + avatar;
							avatar_url = avatar_url.replace("https://", "http://");
							// The own avatar uses the external mListener directly, and the URL is
							// stored as its tag and in mDataHolder for that listener.
							if (mListener != null) {
								holder.my_avatar.setOnClickListener(mListener);
								mDataHolder.put(avatar_url, name);
							}
							holder.my_avatar.setTag(avatar_url);
							Picasso.with(mContext).load(avatar_url).into(holder.my_avatar);
						} else {
							// Cancelling the pending request keeps an earlier row's image from
							// landing on this recycled view after it has been reset.
							Picasso.with(mContext).cancelRequest(holder.my_avatar);
							holder.my_avatar.setTag(null);
							holder.my_avatar.setOnClickListener(null);
						}
					} else {
						holder.my_avatar.setImageResource(android.R.color.transparent);
					}
					holder.avatar.setVisibility(View.GONE);

				} else {
					String message = "<b><u><font color='#462e29'>" + TextUtils.htmlEncode(name) + "</font></u></b><br>"
							+ comment + "<br><small><font color='#9e9e9e'>" + comment_date + "</font></small>";
					holder.comment.setText(Html.fromHtml(message));

					holder.comment.setBackgroundResource(R.drawable.orange_bubble);
					holder.comment.setGravity(Gravity.FILL);
					((LinearLayout) vi).setGravity(Gravity.LEFT);
				

					avatar_bmp = imageLoader.getRoundedShapeFromResource(R.drawable.fb_no_avatar, -1);
					if (avatar_bmp != null) {
						holder.avatar.setImageBitmap(avatar_bmp);
						holder.avatar.setVisibility(View.VISIBLE);

						// The URL is built even when avatar is null, but it is only used inside
						// the non-empty branch below.
						String avatar_url = "https://media.example/img/profs/" + avatar;
						avatar_url = avatar_url.replace("https://", "http://");
						final String req_avatar = avatar_url;
						if (avatar != null && !avatar.equals("")) {

							if (mAvatarListener != null) {
								// mAvatarListener only decides whether a click handler is set. The
								// handler itself opens previewImage with the URL read from the
								// view's tag at click time.
								holder.avatar.setOnClickListener(new View.OnClickListener() {

									@Override
									public void onClick(View v) {
										String url = (String) v.getTag();
										previewImage(url);
									}
								});
								mDataHolder.put(avatar_url, name);
							} 
            
							holder.avatar.setTag(avatar_url);
							Picasso.with(mContext).load(avatar_url).into(holder.avatar, new Callback() {

								@Override
								public void onSuccess() {

								}

								@Override
								public void onError() {
									// On failure the URL is recorded, the plain placeholder
									// replaces the image, and a do-nothing click handler stops a
									// failed avatar from opening a preview.
									mFailedAvatar.add(req_avatar);
									holder.avatar.setImageResource(R.drawable.fb_no_avatar);
									holder.avatar.setOnClickListener(new View.OnClickListener() {

										@Override
										public void onClick(View arg0) {

										}
									});
								}
							});
						} else {
							Picasso.with(mContext).cancelRequest(holder.avatar);
							holder.avatar.setTag(null);
							holder.avatar.setOnClickListener(null);
						}
					} else {
						holder.avatar.setImageResource(android.R.color.transparent);
					}
					holder.my_avatar.setVisibility(View.GONE);

				}
			}
		}

		return vi;
	}

	/**
	 * The title name is looked up before the URL check and defaults to "". A null or empty URL
	 * returns before any dialog is built.
	 */
	private void previewImage(String url) {
		String name = "";
		if (mDataHolder.containsKey(url)) {
			name = mDataHolder.get(url);
		}
		if (url == null || url.equals("")) {
			return;
		}

		mAvatarDialog = new Dialog(mContext, android.R.style.Theme_Translucent_NoTitleBar);
		mAvatarDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mAvatarDialog.setContentView(R.layout.avatar_preview_dialog);
		mAvatarDialog.setCancelable(true);

		LinearLayout layout = (LinearLayout) mAvatarDialog.findViewById(R.id.dialog_layout);
		// The empty handler makes the layout clickable, so it takes taps on the layout itself.
		layout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				return;
			}
		});

		TextView title = (TextView) mAvatarDialog.findViewById(R.id.canal_name_text);

		PhotoView photoView = (PhotoView) mAvatarDialog.findViewById(R.id.image_view);
		// The attacher provides zoom and rotation for the PhotoView; the rotate buttons drive it
		// through setRotationTo.
		final PhotoViewAttacher mAttacher = new PhotoViewAttacher(photoView);

		ImageView rotate_left = (ImageView) mAvatarDialog.findViewById(R.id.rotate_left);
		ImageView rotate_right = (ImageView) mAvatarDialog.findViewById(R.id.rotate_right);

		rotate_left.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Each tap adds to the stored total rather than replacing it, so two left taps
				// give -90 degrees.
				mRotation = mRotation - 45;
                mAttacher.setRotationTo(mRotation);
			}
		});

        rotate_right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mRotation = mRotation + 45;
                mAttacher.setRotationTo(mRotation);
            }
        });


		if (photoView != null) {
			// After a successful load, the rotation is reset and update() is called so the
			// attacher recalculates for the new image.
			Picasso.with(mContext).load(url).into(photoView, new Callback() {
				@Override
				public void onSuccess() {
					mRotation = 0;
					mAttacher.update();
				}

				@Override
				public void onError() {
					mRotation = 0;
				}
			});
		}
		if (title != null) {
			title.setText(name);
		}
		mAvatarDialog.show();
	}

	/**
	 * Passes nulls to SimpleAdapter, so it sets up no data or view mapping of its own.
	 */
	protected CommentsAdapter() {
		super(null, null, 0, null, null);
	}
}
