/*
 * Serializable movie record (title, year and an optional poster url) that travels inside
 * FilePlayer. It formats the title line for notifications and the splash page, and starts the
 * poster's fetch through Fresco's image pipeline.
 */
package mega.internal.hd.network.model;

import android.net.Uri;
import android.text.Spanned;
import android.text.TextUtils;

import androidx.annotation.Nullable;
import androidx.core.text.HtmlCompat;

import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.DataSource;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.image.CloseableImage;
import com.facebook.imagepipeline.request.ImageRequest;

import java.io.Serializable;

public class Movix implements Serializable {
    private final String title;
    private final String year;
    /**
     * May be null or empty; getPosterImageDataSource then returns null.
     */
    private final String posterUrl;

    public Movix(String title, String year, @Nullable String posterUrl) {
        this.title = title;
        this.year = year;
        this.posterUrl = posterUrl;
    }

    /**
     * The title in bold, then the year in brackets.
     */
    public Spanned getTitleWithYearInHtml() {
        // The title is HTML-escaped, so characters such as < or & show literally. For example,
        // title "A & B" and year "2008" render as bold "A & B" followed by " (2008)".
        return HtmlCompat.fromHtml("<b>" + TextUtils.htmlEncode(title) + "</b> (" + year + ")", HtmlCompat.FROM_HTML_MODE_LEGACY);
    }

    /**
     * Fetches and decodes the poster through Fresco's pipeline; null when there is no poster.
     */
    @Nullable
    public DataSource<CloseableReference<CloseableImage>> getPosterImageDataSource() {
        if (TextUtils.isEmpty(posterUrl)) {
            return null;
        }
        // Each call starts a new fetch. The caller owns the returned DataSource and must close it,
        // along with any image reference it yields.
        return Fresco.getImagePipeline().fetchDecodedImage(ImageRequest.fromUri(Uri.parse(posterUrl)), null);
    }
}
