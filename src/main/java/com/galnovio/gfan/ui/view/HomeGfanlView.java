/*
 * Shows the home-page grid of four tiles (subject, campaign, book and card) and fills their logos
 * from a list fetched from the server. onCreate inflates the layout and binds the tiles before it
 * requests the list. That way, when onSuccess receives a response of type 42, setImageView writes
 * into ImageViews that already exist. A tile tap in onClick starts a dedicated activity and
 * reports an event, while onItemClick switches the in-place home view according to the item's type
 * string.
 */
package com.galnovio.gfan.ui.view;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.galnovio.gfan.R;
import com.galnovio.gfan.Session;
import com.galnovio.gfan.common.network.MarketAPI;
import com.galnovio.gfan.common.util.ImageUtils;
import com.galnovio.gfan.common.util.Utils;
import com.galnovio.gfan.ui.HomeUiManager;
import com.galnovio.gfan.ui.activity.CardActivity;
import com.galnovio.gfan.ui.activity.Gfan_Book_Activity;
import com.galnovio.gfan.ui.activity.HomeCampaignActivity;
import com.galnovio.gfan.ui.activity.HomeSubjectActivity;
import com.galnovio.gfan.ui.view.base.AbsSimpleHomeView;
import com.galnovio.gfan.vo.HappyInfo;

import java.util.ArrayList;

public class HomeGfanlView extends AbsSimpleHomeView implements
		AdapterView.OnItemClickListener, View.OnClickListener {

	private static final String TAG = HomeGfanlView.class.getSimpleName();

	private ImageView iv_logo_subject ;
	private ImageView iv_logo_campaign ;
	private ImageView iv_logo_book ;
	private ImageView iv_logo_gfan_card ;
    private ImageView new_iv ;

	ArrayList<HappyInfo> mList;
	/**
	 * Positions match the server list: item i's logo goes to mIv[i], in the order subject,
	 * campaign, book, card. At construction the fields are still null, so the array is only usable
	 * after initView rebuilds it.
	 */
	private ImageView[] mIv = { iv_logo_subject, iv_logo_campaign, iv_logo_book, iv_logo_gfan_card };

	boolean isRefresh = false;

	public HomeGfanlView(Context context) {
		super(context);
	}

	@Override
	public int getCode() {
		return 1;
	}

	@Override
	public int getType() {
		return R.string.home_gfanl;
	}

	@Override
	protected void load() {

	}

	@Override
	protected void onCreate() {
		initView();
        // The result comes back through onSuccess; initView runs first so the icon array is
        // populated by then.
        MarketAPI.getGfanHappyHome(getActivity(), this, "");
	}

	private void initView() {
		setContentView(R.layout.home_gfan_view);
		rl_subject = (RelativeLayout) findViewById(R.id.rl_subject);
		rl_campaign = (RelativeLayout) findViewById(R.id.rl_campaign);
		rl_book = (RelativeLayout) findViewById(R.id.rl_book);
		// INVISIBLE rather than GONE keeps the book tile's space in the layout when books are
		// disabled, so the other tiles keep their positions.
		boolean bookshow = Session.get(mContext).getBookEnable();
		rl_book.setVisibility(bookshow ? RelativeLayout.VISIBLE: RelativeLayout.INVISIBLE);
		rl_gfan_card = (RelativeLayout) findViewById(R.id.rl_gfan_card);

		iv_logo_subject = (ImageView) findViewById(R.id.iv_logo_subject);
		iv_logo_campaign = (ImageView) findViewById(R.id.iv_logo_campaign);
		iv_logo_book = (ImageView) findViewById(R.id.iv_logo_book);
		iv_logo_gfan_card = (ImageView) findViewById(R.id.iv_logo_gfan_card);
		new_iv = (ImageView) findViewById(R.id.new_iv);
		// 视图找到后再填充图标数组
		mIv = new ImageView[] { iv_logo_subject, iv_logo_campaign, iv_logo_book, iv_logo_gfan_card };
		
		rl_subject.setOnClickListener(this);
		rl_campaign.setOnClickListener(this);
		rl_book.setOnClickListener(this);
		rl_gfan_card.setOnClickListener(this);
	}

	private void initViews() {
	}

	private void setImageView() {
		// Only as many items as there are icons are drawn: with 6 items and 4 icons length is 4;
		// with 2 items it is 2, and the last two icons are left untouched.
		int length = mList.size() > mIv.length ? mIv.length : mList.size();

		for (int i = 0; i < length; i++) {
			String imagePath = mList.get(i).getLogo();
			//第二项根据标记显示new图标
			if(i==1){
				if(mList.get(i).getMark()){
					new_iv.setVisibility(View.VISIBLE);
				}else{
					new_iv.setVisibility(View.GONE);
				}
			}
			// An item with no logo gets the gray placeholder directly; otherwise the same
			// placeholder is passed to the download as its loading and failure image.
			if (TextUtils.isEmpty(imagePath)) {
				mIv[i].setImageResource(R.drawable.common_image_bg_middle_gray_dark);
			} else {
				ImageUtils.download(mContext, imagePath, mIv[i],
						R.drawable.common_image_bg_middle_gray_dark,
						R.drawable.common_image_bg_middle_gray_dark);
			}
		}
	}

	private RelativeLayout rl_subject;

	private RelativeLayout rl_campaign;

	private RelativeLayout rl_book;

	private RelativeLayout rl_gfan_card;

	@Override
	public void onDestory() {
		super.onDestory();
		Utils.E(TAG + "onDestory");

		if (mList != null) {
			mList.clear();
		}
		// Clearing the list and nulling every view reference lets the destroyed layout be released
		// even if this object stays reachable.
		mList = null;
		iv_logo_subject = null;
		iv_logo_campaign = null;
		iv_logo_book = null;
		iv_logo_gfan_card = null;
        new_iv = null;
		rl_subject = null;
		rl_campaign = null;
		rl_book = null;
		rl_gfan_card = null;
	}

	@Override
	public void onError(int type, int code, Object obj) {

		switch (type) {
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		String type = null;
		// Rows are offset by one, so position p reads item p-1: with three items, position 2 reads
		// index 1, and a position at or past size+1 leaves type null so nothing happens.
		if (position < (1 + mList.size())) {
			type = mList.get(position - 1).getType();
		}
		// 进入专题
		if ("topic".equals(type)) {

			// Changes the home view in place rather than starting HomeSubjectActivity as the
			// subject tile does, but reports the same event codes.
			HomeUiManager.getInstance().changeView(HomeSubjectView.class, true);
			MarketAPI.ClientEventReport(mContext, 4000, 2301, null);
			Utils.trackEvent(mContext,
					Utils.getFirstPageInfo(HomeUiManager.getInstance()
							.getCode()), "专题");

		} else if ("campaign".equals(type)) {
			// 进入活动

			HomeUiManager.getInstance()
					.changeView(HomeCampaignView.class, true);
			MarketAPI.ClientEventReport(mContext, 4000, 2302, null);
			Utils.trackEvent(mContext,
					Utils.getFirstPageInfo(HomeUiManager.getInstance()
							.getCode()), "活动");

		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onSuccess(int type, Object obj) {

		switch (type) {

			case 42:
				// Replaces any previous list; the cast assumes this response type always carries
				// an ArrayList of HappyInfo.
				mList = (ArrayList<HappyInfo>) obj;
				setImageView();
				break;
			default:
				break;
		}

	}

	@Override
	public void onClick(View view) {

		switch (view.getId()) {

		case R.id.rl_subject:

			Intent intent_subject = new Intent();
			// REORDER_TO_FRONT brings an existing instance of the target activity forward instead
			// of stacking a second copy.
			intent_subject.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			intent_subject.setClass(getActivity(), HomeSubjectActivity.class);

			MarketAPI.ClientEventReport(mContext, 4000, 2301, null);
			Utils.trackEvent(mContext,
					Utils.getFirstPageInfo(HomeUiManager.getInstance()
							.getCode()), "专题");
			getActivity().startActivity(intent_subject);

			break;

		case R.id.rl_campaign:

			Intent intent_campaign = new Intent();
			intent_campaign.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			intent_campaign.setClass(getActivity(), HomeCampaignActivity.class);

			MarketAPI.ClientEventReport(mContext, 4000, 2302, null);
			Utils.trackEvent(mContext,
					Utils.getFirstPageInfo(HomeUiManager.getInstance()
							.getCode()), "活动");

			getActivity().startActivity(intent_campaign);

			break;

      case R.id.rl_gfan_card:

          Intent explor_intent = new Intent();
          explor_intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
          // The card page gets its URL and a localized title as extras. Unlike the subject and
          // campaign tiles, this tile and the book tile send only ClientEventReport, not
          // trackEvent.
          explor_intent.putExtra("intent_url", "http://cards.example/market");
          explor_intent.putExtra("intent_title", getActivity().getResources().getString(R.string.label_card));
          explor_intent.setClass(getActivity(), CardActivity.class);
          MarketAPI.ClientEventReport(mContext, 4000, 2304, null);
          getActivity().startActivity(explor_intent);

          break;
			
		case R.id.rl_book:

			Intent intent_book = new Intent();
            intent_book.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            intent_book.setClass(getActivity(), Gfan_Book_Activity.class);

            MarketAPI.ClientEventReport(mContext, 4000, 2303, null);

			getActivity().startActivity(intent_book);

			break;

		default:
			break;
		}

	}

}
