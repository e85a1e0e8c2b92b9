/*
 * Inflates a layout holding four news slots, which update fills in order from the first four News
 * records. Each slot gets the same treatment: the picture is loaded through Picasso with icon_news
 * as the error image, the title is set, and the stored date is reformatted from the database
 * pattern to a dotted year.month.day.
 */
package com.melvovio.skypriority.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelrilor.skypriority.R;
import com.squareup.picasso.Picasso;
import com.melvovio.skypriority.database.model.News;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

public class NewsListView extends FrameLayout {

    private ImageView icon0, icon1, icon2, icon3;
    private TextView date0, date1, date2, date3;
    private TextView text0, text1, text2, text3;

    /**
     * Parses stored dates of the form year-month-day hours:minutes:seconds; the second formatter
     * drops the time. Both formatters belong to this view and are used only from update.
     */
    SimpleDateFormat from = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
    SimpleDateFormat to = new SimpleDateFormat("yyyy.MM.dd", Locale.getDefault());

    public NewsListView(Context context) {
        super(context);
        init();
    }

    public NewsListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public NewsListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.view_newslist, this);
    }

    /**
     * The slot views are looked up on every call rather than once in init. They must exist in
     * view_newslist under these twelve ids, or the setText calls below throw.
     */
    public void update() {
        icon0 = (ImageView) findViewById(R.id.icon0);
        date0 = (TextView) findViewById(R.id.date0);
        text0 = (TextView) findViewById(R.id.text0);
        icon1 = (ImageView) findViewById(R.id.icon1);
        date1 = (TextView) findViewById(R.id.date1);
        text1 = (TextView) findViewById(R.id.text1);
        icon2 = (ImageView) findViewById(R.id.icon2);
        date2 = (TextView) findViewById(R.id.date2);
        text2 = (TextView) findViewById(R.id.text2);
        icon3 = (ImageView) findViewById(R.id.icon3);
        date3 = (TextView) findViewById(R.id.date3);
        text3 = (TextView) findViewById(R.id.text3);

        List<News> news = News.getAll(getContext());
        // The size check after each slot stops at the end of the list. A slot past the end keeps
        // whatever it showed before, and records after the fourth are never shown.
        if(news.size() == 0) return;

        News newsitem = news.get(0);

        // isEmpty here matches the equals("") test used in NewsItemView. A missing URL leaves the
        // slot's image unchanged.
        if(newsitem.picture != null && !newsitem.picture.isEmpty())
            Picasso.with(getContext()).load(newsitem.picture).fit().centerCrop().error(R.drawable.icon_news).into(icon0);

        text0.setText(newsitem.title);

        // A date that fails to parse is logged and leaves this slot's date text as it was. The
        // following slots are still filled.
        try {
            date0.setText(to.format(from.parse(newsitem.date)));
        }catch(Exception e) {
            e.printStackTrace();
        }

        // With exactly one record, slots 1 to 3 are not touched.
        if(news.size() == 1) return;

        newsitem = news.get(1);

        if(newsitem.picture != null && !newsitem.picture.isEmpty())
            Picasso.with(getContext()).load(newsitem.picture).fit().centerCrop().error(R.drawable.icon_news).into(icon1);

        text1.setText(newsitem.title);

        try {
            date1.setText(to.format(from.parse(newsitem.date)));
        }catch(Exception e) {
            e.printStackTrace();
        }

        if(news.size() == 2) return;

        newsitem = news.get(2);

        if(newsitem.picture != null && !newsitem.picture.isEmpty())
            Picasso.with(getContext()).load(newsitem.picture).fit().centerCrop().error(R.drawable.icon_news).into(icon2);

        text2.setText(newsitem.title);

        try {
            date2.setText(to.format(from.parse(newsitem.date)));
        }catch(Exception e) {
            e.printStackTrace();
        }

        if(news.size() == 3) return;

        newsitem = news.get(3);

        if(newsitem.picture != null && !newsitem.picture.isEmpty())
            Picasso.with(getContext()).load(newsitem.picture).fit().centerCrop().error(R.drawable.icon_news).into(icon3);

        text3.setText(newsitem.title);

        try {
            date3.setText(to.format(from.parse(newsitem.date)));
        }catch(Exception e) {
            e.printStackTrace();
        }
    }

}
