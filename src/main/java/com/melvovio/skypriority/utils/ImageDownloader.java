/*
 * Warms Picasso's cache by fetching, without displaying, every airline picture and touchpoint-type
 * icon URL read from the database. Null or empty URLs are skipped.
 */
package com.melvovio.skypriority.utils;

import android.content.Context;

import com.squareup.picasso.Picasso;
import com.melvovio.skypriority.database.model.Airline;
import com.melvovio.skypriority.database.model.TouchpointType;

import java.util.ArrayList;

public class ImageDownloader {

    public static void storeImage(Context context) {
        ArrayList<Airline> airlines = Airline.getUniqueAirlines(context);
        for(Airline airline : airlines) {
            if(airline.picture_url != null && !airline.picture_url.equals("")) {
                // fetch() only downloads into Picasso's cache, so later loads of the same URL into
                // views can be served from there.
                Picasso.with(context).load(airline.picture_url).fetch();
            }
        }

        ArrayList<TouchpointType> types = TouchpointType.getUniqueTouchpointTypes(context);
        for(TouchpointType type : types) {
            if(type.icon != null && !type.icon.equals("")) {
                Picasso.with(context).load(type.icon).fetch();
            }
        }
    }

}
