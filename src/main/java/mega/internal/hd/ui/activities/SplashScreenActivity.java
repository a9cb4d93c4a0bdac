/*
 * Fills the page text view once, at creation. For the downloading page it reads DownloadService's
 * static downloading field a single time with no listener, so the text does not follow later
 * changes. Otherwise it shows the app name.
 */
package mega.internal.hd.ui.activities;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;

import com.chipza.movies.hd.R;
import com.facebook.ads.model.FilePlayer;

import mega.internal.hd.services.DownloadService;

/**
 * The launcher. With EXTRA_GO_TO_PAGE = PAGE_DOWNLOADING, as the download notifications open it,
 * it shows the downloading page: the file that DownloadService is downloading.
 */
public class SplashScreenActivity extends Activity {
    public static final String EXTRA_GO_TO_PAGE = "EXTRA_GO_TO_PAGE";
    public static final String PAGE_DOWNLOADING = "PAGE_DOWNLOADING";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);
        TextView page = findViewById(R.id.page);
        // Calling equals on the constant handles a missing extra, which is null.
        if (PAGE_DOWNLOADING.equals(getIntent().getStringExtra(EXTRA_GO_TO_PAGE))) {
            FilePlayer player = DownloadService.getDownloading();
            // A paused download still shows, since pause keeps the field. For example, title A,
            // year 2008 and resolution 720p give "A (2008) | 720p" with the title in bold.
            page.setText(player == null ? getText(R.string.nothing_downloading)
                    : TextUtils.concat(player.getMovix().getTitleWithYearInHtml(), " | ", player.getResolution()));
        } else {
            page.setText(R.string.app_name);
        }
    }
}
