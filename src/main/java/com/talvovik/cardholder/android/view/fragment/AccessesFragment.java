/*
 * Hosts a two-page ViewPager with two tab labels that restyle to match the selected page, plus a
 * banner carousel. onCreateView takes the host MainActivity, creates the lists and pager adapter,
 * and then wires the views in initUI. Banner data is parsed from cached JSON into parallel image
 * and link lists that share each index. Clicking a banner opens its link, or, when it has no link,
 * shows DChipBannerImgDialog if the cached image list is not empty. MainActivity's isMyAccess flag
 * is read once to open the second page.
 */
package com.talvovik.cardholder.android.view.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.asksira.loopingviewpager.LoopingViewPager;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.talvovik.cardholder.android.R;
import com.talvovik.cardholder.android.common.cache.CachedData;
import com.talvovik.cardholder.android.common.utils.StringHelper;
import com.talvovik.cardholder.android.model.BannerImage;
import com.talvovik.cardholder.android.view.activity.main.MainActivity;
import com.talvovik.cardholder.android.view.adapter.AccessesPagerAdapter;
import com.talvovik.cardholder.android.view.adapter.BannerImageAdapter;
import com.talvovik.cardholder.android.view.dialog.DChipBannerImgDialog;

import java.util.ArrayList;
import java.util.List;

public class AccessesFragment extends Fragment implements View.OnClickListener {

    public static final String TAG = "BuyAccessesFragment";

    private MainActivity activity;
    private AccessesPagerAdapter accessesPagerAdapter;
    private ViewPager viewPager;

    private TextView tvBuyAccesses, tvMyAccesses;
    private LoopingViewPager bannerPager;
    private CardView cvBanner;

    private ArrayList<BannerImage> bannerImages;
    private ArrayList<String> images, links;

    public AccessesFragment() {

    }

    /**
     * The system rebuilds the fragment (after a rotation or a process restore) through the
     * no-argument constructor, so onCreateView takes activity from the host again.
     */
    public AccessesFragment(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_accesses, container, false);
        // Replaces any activity passed to the constructor with the current host. requireActivity
        // throws if the fragment is not attached, and the cast fails if the host is not a
        // MainActivity.
        activity = (MainActivity) requireActivity();

        // initVariable must run first: initUI installs accessesPagerAdapter and updateBanners adds
        // to the images and links lists, and both are created here.
        initVariable();
        initUI(view);

        return view;
    }

    private void initVariable() {

        bannerImages = new ArrayList<>();
        images = new ArrayList<>();
        links = new ArrayList<>();
        // The child fragment manager keeps the page fragments nested under this fragment's
        // lifecycle.
        accessesPagerAdapter = new AccessesPagerAdapter(activity, getChildFragmentManager());
    }

    private void initUI(View view) {
        cvBanner = view.findViewById(R.id.cv_banner);
        bannerPager = view.findViewById(R.id.banner_pager);

        viewPager = view.findViewById(R.id.vw_pager);
        viewPager.setAdapter(accessesPagerAdapter);

        // Only onPageSelected acts. It restyles the tab labels whether the page changed by a swipe
        // or through setActiveTab.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                setTabBg(position);
            }

            @Override public void onPageScrollStateChanged(int state) {}
        });

        updateBanners();
        cvBanner.setOnClickListener(this);

        tvBuyAccesses = view.findViewById(R.id.tv_buy_accesses);
        tvMyAccesses = view.findViewById(R.id.tv_my_accesses);

        tvBuyAccesses.setOnClickListener(this);
        tvMyAccesses.setOnClickListener(this);

        // This comes after the tab labels are found, so the onPageSelected triggered by
        // setActiveTab can restyle them. The flag is then cleared, so a later view creation opens
        // the default first page.
        if (activity.isMyAccess) {
            setActiveTab(1);
            activity.isMyAccess = false;
        }
    }

    public void setActiveTab(int tab) {
        viewPager.setCurrentItem(tab);
    }

    /**
     * Tab 0 gives the buy label a light blue background with black text and the other label gray
     * with grey text. Tab 1 swaps them, and any other value leaves both gray.
     */
    private void setTabBg(int tab) {
        tvBuyAccesses.setBackgroundResource(tab == 0 ? R.drawable.btn_round_light_blue : R.drawable.btn_round_light_gray);
        tvBuyAccesses.setTextColor(getResources().getColor(tab == 0 ? R.color.black : R.color.grey, activity.getTheme()));
        tvMyAccesses.setBackgroundResource(tab == 1 ? R.drawable.btn_round_light_blue : R.drawable.btn_round_light_gray);
        tvMyAccesses.setTextColor(getResources().getColor(tab == 1 ? R.color.black : R.color.grey, activity.getTheme()));
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tv_buy_accesses) {
            setActiveTab(0);
        } else if (v.getId() == R.id.tv_my_accesses) {
            setActiveTab(1);
        } else if (v.getId() == R.id.cv_banner) {
            // A tap on the banner card itself is handled as a tap on the first banner.
            onBannerClicked(0);
        }
    }

    private void updateBanners() {

        if (activity == null)
            return;

        try {
            Gson gson = new Gson();
            // Any exception raised while parsing or reading the list is caught below and printed.
            // In that case the banner pager is left without an adapter.
            bannerImages = gson.fromJson(CachedData.getString("dchip_banners_with_link", ""), new TypeToken<List<BannerImage>>(){}.getType());

            for (BannerImage bannerImage : bannerImages) {
                // A missing image or link is stored as an empty string so both lists stay aligned
                // with the parsed banners. For example, banners [A with a link, B without] give
                // links ["A's link", ""], and tapping position 1 opens the dialog.
                images.add(StringHelper.isEmpty(bannerImage.image) ? "" : bannerImage.image);
                links.add(StringHelper.isEmpty(bannerImage.link) ? "" : bannerImage.link);
            }

            BannerImageAdapter banner_adapter = new BannerImageAdapter(activity, images, true);
            bannerPager.setAdapter(banner_adapter);

            banner_adapter.setOnItemClickListener(this::onBannerClicked);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onBannerClicked(int position) {
        // The size check sends a position past the end of links to the dialog. For example, with
        // links empty, a tap on the card (position 0) shows the dialog.
        if (links.size() > position && !StringHelper.isEmpty(links.get(position))) {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(links.get(position)));
            startActivity(browserIntent);
        } else {
            showBannerImageDialog();
        }
    }

    public void showBannerImageDialog() {
        if (activity == null) return;
        // The local list hides the field and reads the same key the dialog loads. The dialog opens
        // only when it has images to page through.
        ArrayList<String> images = CachedData.getArray("dchip_banner_list");
        if (!images.isEmpty()) {
            DChipBannerImgDialog bDialog = new DChipBannerImgDialog(activity);
            bDialog.show();
        }
    }
}
