/*
 * Keeps a process-wide queue of survey submissions stored through SurveyQueueItem and sends each
 * stored item with a SurveyRequest. addToQueue stores the item first and then triggers a send
 * pass. A successful response deletes the stored item, while an error leaves it stored for the
 * next attemptExecute call. The sending set is shared between the send pass and the listeners and
 * stops one item from having two requests in flight.
 */
package com.melvovio.skypriority.utils;

import android.content.Context;

import com.melvovio.skypriority.database.model.Survey;
import com.melvovio.skypriority.database.model.SurveyQueueItem;
import com.melvovio.skypriority.request.SurveyRequest;
import com.melvovio.skypriority.request.base.BaseRequest;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class RequestQueue {
    private static RequestQueue queue;

    private Context context;

    /** Ids of the stored items whose request has not answered yet. */
    private final Set<Long> sending = new HashSet<Long>();

    /**
     * Lazily creates the single instance. Only the first caller's context is used, and only its
     * application context is kept.
     */
    public static RequestQueue getInstance(Context context) {
        if(queue == null)
            queue = new RequestQueue(context);

        return queue;
    }

    private RequestQueue(Context context) {
        this.context = context.getApplicationContext();
    }

    public void addToQueue(Survey survey, String touchpointid, String arrivalairlineid, String departureairlineid, String questionanswers) {
        SurveyQueueItem.addToQueue(context, survey, touchpointid, arrivalairlineid, departureairlineid, questionanswers);
        attemptExecute();
    }

    /**
     * Resends every stored item, not just new ones, except those whose request is still pending.
     */
    public void attemptExecute() {
        ArrayList<SurveyQueueItem> items = SurveyQueueItem.getAll(context);
        for(SurveyQueueItem item : items) {
            if(!sending.add(item.id))
                continue;
            SurveyRequest request = new SurveyRequest(context, new QueueRequestListener(context, item));
            request.submit(item);
        }
    }

    private class QueueRequestListener implements BaseRequest.RequestListener {

        private SurveyQueueItem item;
        private Context context;

        public QueueRequestListener(Context context, SurveyQueueItem item) {
            this.context = context;
            this.item = item;
        }

        @Override
        public void onComplete(Object object) {
            // The item is deleted before its id is released, so a later pass cannot pick it up
            // again.
            item.delete(context);
            sending.remove(item.id);
        }

        @Override
        public void onError(String msg, int code) {
            sending.remove(item.id);
        }
    }
}
