/*
 * Inflates a layout with an icon, a date and a title, and fills them from the first News record
 * returned by News.getAll when update is called.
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

public class NewsItemView extends FrameLayout {

    private ImageView icon;
    private TextView date;
    private TextView text;

    /**
     * Stored dates are parsed with the first pattern and shown with the second, so the time part
     * is dropped and dashes become dots.
     */
    SimpleDateFormat from = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
    SimpleDateFormat to = new SimpleDateFormat("yyyy.MM.dd", Locale.getDefault());

    public NewsItemView(Context context) {
        super(context);
        init();
    }

    public NewsItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public NewsItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.view_newsitem, this);

        icon = (ImageView) findViewById(R.id.icon);
        date = (TextView) findViewById(R.id.date);
        text = (TextView) findViewById(R.id.text);
    }

    public void update() {
        List<News> news = News.getAll(getContext());
        // With no news, the views keep whatever they showed before.
        if(news.size() == 0) return;

        News newsitem = news.get(0);

        // Only a non-empty picture URL starts a load. A failed load shows icon_news instead, and
        // with no URL the icon keeps its previous image.
        if(newsitem.picture != null && !newsitem.picture.equals(""))
            Picasso.with(getContext()).load(newsitem.picture).fit().centerCrop().error(R.drawable.icon_news).into(icon);

        text.setText(newsitem.title);

        try {
            date.setText(to.format(from.parse(newsitem.date)));
        }catch(Exception e) {
            e.printStackTrace();
        }
    }
}
