/*
 * Builds a dashboard of four collapsible sections: market summary, watchlist, indices and news.
 * Each section is a FrameLayout filled with its own fragment, and tapping the section header hides
 * or shows the frame while rotating its arrow. The saved language is applied before the layout is
 * inflated and the titles are read, and onResume reads the titles again each time the screen
 * returns. The Back key resets the idle timer, then either closes the menu or finishes the
 * activity.
 */
package com.valrotia.android.stock.activity;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;
import androidx.transition.TransitionManager;

import com.valrotia.android.stock.BrokerConfig;
import com.valrotia.android.stock.ReferenceData;
import com.valrotia.android.stock.custom.CustomWindow;
import com.valrotia.android.stock.indices.IndicesFragment;
import com.valrotia.android.stock.indices.MarketSummaryFragment;
import com.valrotia.android.stock.indices.NewsFragment;
import com.valrotia.android.stock.indices.WatchlistFragment;
import com.valrotia.iTradeCIMB.stock.R;

import java.util.Locale;

/**
 * The Class DashboardActivity.
 */
public class DashboardActivity extends CustomWindow {
	
	private Locale locale;
	
	private TextView marketTitle;
	private TextView watchlistTitle;
	private TextView indicesTitle;
	private TextView newsTitle;
	
	/** {@inheritDoc} */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);

            // Falls back to BrokerConfig.languageSetting when no language has been saved.
            String lastSavedLanguage = prefs.getString("LANGUAGE_CODE", BrokerConfig.languageSetting);
            ReferenceData.debugLog("lastSavedLanguage: "+lastSavedLanguage);
            
			// "ch" and "zh" both map to Simplified Chinese. Any other code leaves locale null when
			// it is passed to setLanguage.
			if(lastSavedLanguage.equalsIgnoreCase("ch") || lastSavedLanguage.equalsIgnoreCase("zh")) {
				locale = Locale.SIMPLIFIED_CHINESE;
			} else if(lastSavedLanguage.equalsIgnoreCase("en")) {
				locale = Locale.ENGLISH;
			}
			
			// Runs before the layout is inflated and strings are read, so those lookups use the
			// language applied here.
			this.localeManager.setLanguage(getBaseContext().getResources(), locale, false);
			
            setContentView(R.layout.dash_board_activity);
            
            marketTitle = (TextView)findViewById(R.id.mktTitle);
            watchlistTitle = (TextView)findViewById(R.id.tvWatchlistTitle);
            indicesTitle = (TextView)findViewById(R.id.tvIndiceTitle);
            newsTitle = (TextView)findViewById(R.id.tvNewsTitle);
            
            marketTitle.setText(getString(R.string.menu_mkt_summary));
            watchlistTitle.setText(getString(R.string.menu_watchlist));
            indicesTitle.setText(getString(R.string.menu_indices));
            newsTitle.setText(getString(R.string.menu_news));
            
            titleText.setText(getResources().getString(R.string.menu_dashboard));
            
            iconImage.setImageResource(BrokerConfig.tradeOptions.getHomeIconBgImg());
            
            // The same two animations serve all four arrows: rotate_hide when a section collapses
            // and rotate_show when it expands.
            final Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.rotate_hide);
            final Animation animation2 = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.rotate_show);
            
            final ImageView marketArrow = (ImageView)findViewById(R.id.mkt_arrow);
            
            final FrameLayout mktFrame = (FrameLayout)findViewById(R.id.frame_layout);
            
            TransitionManager.beginDelayedTransition(mktFrame);
            
            View rl1 = findViewById(R.id.rlmktTitle);
            rl1.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v) {
					// isShown is true only if the frame and all its ancestors are visible; a GONE
					// frame therefore becomes VISIBLE on the next tap, and the reverse.
					if(mktFrame.isShown()){
						mktFrame.setVisibility(View.GONE);
						marketArrow.startAnimation(animation);
					} else {
						mktFrame.setVisibility(View.VISIBLE);
						marketArrow.startAnimation(animation2);
					}
				}
            });
            
            //Fragment 1
            FragmentTransaction fragmentManager = getSupportFragmentManager().beginTransaction();
            // Each section commits its own transaction, and replace removes any fragment already
            // in that container.
            fragmentManager.replace(R.id.frame_layout, new MarketSummaryFragment());
            fragmentManager.commit();
            
            //Fragment 2
            final FrameLayout watchlistFrame = (FrameLayout)findViewById(R.id.frame_layout1);
            
        	final ImageView watchlistArrow = (ImageView)findViewById(R.id.watchlistArrow);
            
            TransitionManager.beginDelayedTransition(watchlistFrame);
            View rl2 = findViewById(R.id.rlWatchlist);
            rl2.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v) {
					if(watchlistFrame.isShown()){
						watchlistFrame.setVisibility(View.GONE);
						watchlistArrow.startAnimation(animation);
					} else {
						watchlistFrame.setVisibility(View.VISIBLE);
						watchlistArrow.startAnimation(animation2);
					}
				}
            });
            
            FragmentTransaction fragmentManager1 = getSupportFragmentManager().beginTransaction();
            // The watchlist fragment goes into frame_layout1, the container toggled by the
            // rlWatchlist header above.
            fragmentManager1.replace(R.id.frame_layout1, new WatchlistFragment());
            fragmentManager1.commit();  
            
          //Fragment 3
            final FrameLayout indicesFrame = (FrameLayout)findViewById(R.id.frame_layout2);
            
        	final ImageView indicesArrow = (ImageView)findViewById(R.id.indicesArrow);
            
            TransitionManager.beginDelayedTransition(indicesFrame);
            View rl3 = findViewById(R.id.rlIndices);
            rl3.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v) {
					if(indicesFrame.isShown()){
						indicesFrame.setVisibility(View.GONE);
						indicesArrow.startAnimation(animation);
					} else {
						indicesFrame.setVisibility(View.VISIBLE);
						indicesArrow.startAnimation(animation2);
					}
				}
            });
            
            FragmentTransaction fragmentManager2 = getSupportFragmentManager().beginTransaction();
            // The indices fragment goes into frame_layout2, toggled by rlIndices.
            fragmentManager2.replace(R.id.frame_layout2, new IndicesFragment());
            fragmentManager2.commit();
            
          //Fragment 4
            final FrameLayout newsFrame = (FrameLayout)findViewById(R.id.frame_layout3);
            
        	final ImageView newsArrow = (ImageView)findViewById(R.id.newsArrow);
            
            TransitionManager.beginDelayedTransition(newsFrame);
            View rl4 = findViewById(R.id.rlNews);
            rl4.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v) {
					if(newsFrame.isShown()){
						newsFrame.setVisibility(View.GONE);
						newsArrow.startAnimation(animation);
					} else {
						newsFrame.setVisibility(View.VISIBLE);
						newsArrow.startAnimation(animation2);
					}
				}
            });
            
            FragmentTransaction fragmentManager3 = getSupportFragmentManager().beginTransaction();
            // The news fragment goes into frame_layout3, toggled by rlNews.
            fragmentManager3.replace(R.id.frame_layout3, new NewsFragment());
            fragmentManager3.commit();
        } catch (Exception e) {
            // Only a fixed message is logged, without the exception, and the screen may be left
            // partly built.
            ReferenceData.debugLog("Log Error");
        }
    }
    
    /** {@inheritDoc} */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // A Back press counts as activity and resets the idle timeout, unless the idle
                // dialog is already up.
                if(idleTimer != null && !idleDialogShowing) {
                	idleTimer.resetTimeout();
                }
                
            	// With the menu open, the first Back closes it and a second Back finishes the
            	// activity.
            	if(menuManager.isShowing()) {
                	menuManager.dismiss();
                } else {
                	finish();
                }
            	
                // Returning true consumes the key, so the base class never sees Back.
                return true;
        }

        return super.onKeyDown(keyCode, event);
    }

	@Override
	protected void onResume() {
		super.onResume();
		
		// The titles are read from resources again on every resume, so they match the current
		// resource configuration.
		marketTitle.setText(getString(R.string.menu_mkt_summary));
        watchlistTitle.setText(getString(R.string.menu_watchlist));
        indicesTitle.setText(getString(R.string.menu_indices));
        newsTitle.setText(getString(R.string.menu_news));
        
        titleText.setText(getResources().getString(R.string.menu_dashboard));
	}
}
