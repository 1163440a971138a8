/*
 * Supplies self-hosted banner ads to the mediation layer. Banners from a fetch task become AdInfo
 * entries in a rotation queue, and each banner is cached so a click can find it again. The queue
 * and the cache are static, so every instance shares them and recycle empties both for all
 * instances; only the rotation index belongs to a single instance. getInfo hands out entries
 * round-robin and refills the queue when few remain, bindClick fills an inflated view with an
 * entry's text and image, and a click on a view from render looks up the banner and navigates to
 * its landing target.
 */
package app.advert;

import android.app.Activity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ads.mediation.AdInfo;
import com.ads.mediation.AdPlatform;
import com.ads.mediation.impl.BaseAdvert;
import com.pelverix.base.TaskResultHandler;
import com.pelverix.model.BannerItem2;
import com.pelverix.task.BannerFetchTask;
import com.pelverix.util.AdvertNavigator;
import com.lyb.c1.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SelfPageAdvertAdapter extends BaseAdvert {

	private static final String TAG = SelfPageAdvertAdapter.class.getSimpleName();
	/**
	 * Maps each AdInfo's ad id to its banner, so a clicked entry can be resolved.
	 */
	private static final Map<String, BannerItem2> bannerCache = new HashMap<String, BannerItem2>();
	/**
	 * Entries handed out by getInfo; getInfo and the fetch callback synchronize on this list.
	 */
	private static final List<AdInfo> advertQueue = new ArrayList<AdInfo>();
	private int rotationIndex = 0;
	private Activity activity;

	/**
	 * Banners are queued only when a non-null activity is given.
	 */
	public SelfPageAdvertAdapter(Activity activity, List<BannerItem2> banners) {
		if (activity != null) {
			this.activity = activity;
			if (banners != null && banners.size() > 0) {
				this.cacheBanners(banners);
			}
		}
	}

	@Override
	public AdInfo getInfo() {

		AdInfo advert = null;

		synchronized (advertQueue) {

			int qSize = advertQueue.size();

			// A refill starts when fewer than three entries lie ahead of the index: with 5 queued
			// and index 3, 5 - 3 = 2, so a fetch starts. qSize was read before the refill, so new
			// entries count only from the next call.
			if (qSize - rotationIndex < 3) {
				this.loadBanners();
			}

			if (qSize == 0) {
				Log.e(TAG, "getAdvertEntity(),mQueue.size() == 0");
			} else {
				// Round-robin wrap: with 4 entries, index 4 resets to 0, entry 0 is returned and
				// the index becomes 1.
				if (rotationIndex >= qSize) {

					rotationIndex = 0;

				}
				advert = advertQueue.get(rotationIndex);

				Log.e(TAG, "getAdvertEntity(),index=" + rotationIndex + ",size=" + qSize + ",url=" + advert.getAdId());

				rotationIndex++;
			}
		}
		return advert;
	}

	@Override
	public AdPlatform getPlatform() {
		return AdPlatform.self;
	}

	@Override
	public View render(View parent, Object adInfo) {
		if (adInfo instanceof AdInfo){
			final AdInfo info = (AdInfo) adInfo;
			View bannerView = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_adv_for_self_page, null);
			final View container = bannerView;
			bannerView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					bindView(container, info);
				}
			});
			return bannerView;
		}
		return null;
	}

	@Override
	public void bindView(View bannerView, Object adInfo) {
		if(adInfo instanceof AdInfo){
			AdInfo info = (AdInfo) adInfo;
			BannerItem2 banner = SelfPageAdvertAdapter.bannerCache.get(info.getAdId());
			// Listeners are notified even when no cached banner matches, and then receive null;
			// navigation happens only for a banner that was found.
			listeners.onAdClicked(banner);
			if (banner != null) {
				Log.e(TAG, "click(),title=" + banner.getName());
				AdvertNavigator.navigate(bannerView.getContext(), banner.getLand());
			}
		}
	}

	@Override
	public void show2() {
		this.loadBanners();
	}

	@Override
	public void destroy() {
		this.loadBanners();
	}

	@Override
	public void bindClick(View bannerView, Object adInfo) {
		if(adInfo instanceof AdInfo){
			AdInfo info = (AdInfo) adInfo;
			final ImageView imageView = (ImageView) bannerView.findViewById(R.id.layout_adv_for_self_image_view);
			TextView desc = (TextView) bannerView.findViewById(R.id.layout_adv_for_self_tv);
			desc.setText(info.getDesc());
			// The ad id is passed to Picasso as the image to load.
			Picasso.get().load(info.getAdId()).into(imageView);
			imageView.post(new Runnable() {
				@Override
				public void run() {
					Log.e(TAG, "show(),width=" + imageView.getWidth() + ",height=" + imageView.getHeight());
				}
			});
		}
	}

	@Override
	public void recycle() {
		// Empties the shared queue and cache for every instance but leaves this instance's
		// rotation index, which getInfo resets once it reaches the size.
		bannerCache.clear();
		advertQueue.clear();
	}

	/**
	 * Fetches the "ReadMiddle" banners and appends the first group to the queue.
	 */
	private void loadBanners() {
		List<String> positions = new ArrayList<String>();
		positions.add("ReadMiddle");
		try {
			BannerFetchTask task = new BannerFetchTask(activity, positions);
			// the fetch runs on its own thread: its first group joins the queue once it has ended
			task.setTaskResultTempHandler(new TaskResultHandler<Object>() {
				@Override
				public void onStart() {
				}

				@Override
				public void onSuccess(Object result) {
					List<List<BannerItem2>> fetched = task.getBanners();
					if (fetched != null && fetched.size() != 0) {
						synchronized (advertQueue) {
							cacheBanners(fetched.get(0));
						}
					}
				}

				@Override
				public void onError(Exception e) {
				}

				@Override
				public void onFinally() {
				}
			});
			task.execute();

			// Results already present after execute are queued here; when the callback later
			// queues the same banners, cacheBanners skips them.
			List<List<BannerItem2>> allBanners = task.getBanners();
			if (allBanners != null && allBanners.size() != 0) {
				List<BannerItem2> banners = allBanners.get(0);
				this.cacheBanners(banners);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private void cacheBanners(List<BannerItem2> banners) {
		if (banners != null && banners.size() != 0) {
			for (BannerItem2 banner : banners) {
				String imgUrl = banner.getImg();
				// A banner whose image URL was already seen is skipped, so repeated fetches don't
				// queue it twice.
				if (bannerCache.containsKey(imgUrl)) {
					continue;
				}
				String title = banner.getImg();
				AdInfo info = new AdInfo(imgUrl);
				info.setTitle(title);
				info.setDesc(banner.getName());
				info.setExtra(banner);
				advertQueue.add(info);
				bannerCache.put(info.getAdId(), banner);
			}
		}
	}
}
