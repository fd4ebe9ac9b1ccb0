/*
 * Shows one user's notification logs as a list that loads more pages from the server as the user
 * scrolls. onCreate builds the list and adapter. onViewCreated wires the RecyclerView and an
 * endless-scroll listener, and both call loadNotifications. That method enqueues an OkHttp request
 * and applies the parsed entries on the UI thread. mNotificationLogs backs the adapter, and a null
 * entry stands for an in-list loading row. mIsLoading stops a second request while one is pending.
 * The first page drives the full-screen spinner and the empty message, and later pages use the
 * loading row.
 */
package com.syvetor.store.wooangoshtarkade.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.syvetor.store.wooangoshtarkade.AppContainer;
import com.syvetor.store.wooangoshtarkade.EndlessRecyclerViewScrollListener;
import com.syvetor.store.wooangoshtarkade.R;
import com.syvetor.store.wooangoshtarkade.UserSession;
import com.syvetor.store.wooangoshtarkade.model.NotificationLog;
import com.syvetor.store.wooangoshtarkade.utils.HttpUrlBuilder;
import com.syvetor.store.wooangoshtarkade.utils.JalaliCalendar;
import com.syvetor.store.wooangoshtarkade.utils.RetrySnackbar;
import com.syvetor.store.wooangoshtarkade.utils.UiThread;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationsListFragment extends Fragment {
    private static final String TAG = NotificationsListFragment.class.getSimpleName();

    private ProgressBar mProgressBar;
    private TextView mNoMessagesTextView;

    private ObjectMapper mObjectMapper;
    private OkHttpClient mOkHttpClient;
    private AppContainer mAppContainer;
    private UserSession mUserSession;

    private RecyclerView mNotificationsRecyclerView;

    private List<NotificationLog> mNotificationLogs;
    private NotificationsAdapter mNotificationsAdapter;

    /**
     * Stays 0 when the fragment has no arguments, and is sent as the userid query parameter on
     * every request.
     */
    private int mUserId = 0;
    private int mPage = 0;
    /**
     * Set just before a request is enqueued and cleared in either callback on the UI thread. Both
     * loadNotifications and the scroll listener check it.
     */
    private boolean mIsLoading = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needs the hosting application to be an AppContainer, or this cast throws. The shared
        // session and HTTP client come from it.
        mAppContainer = (AppContainer) getActivity().getApplication();
        mUserSession = mAppContainer.getUserSession();
        mOkHttpClient = mAppContainer.getOkHttpClient();
        mObjectMapper = new ObjectMapper();
        // Unknown JSON fields in an entry are ignored, so extra server fields don't make that
        // entry fail to parse.
        mObjectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

        if (getArguments() != null) {
            mUserId = getArguments().getInt("userid", 0);
        }

        // Created once per fragment instance and shared by the adapter, which reads this list
        // directly, and by the load callbacks, which mutate it.
        mNotificationLogs = new ArrayList<>();
        mNotificationsAdapter = new NotificationsAdapter();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_notifications, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mProgressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        mNoMessagesTextView = (TextView) view.findViewById(R.id.noMessagesTextView);
        // Starting state: the spinner is shown, and the list and empty text stay hidden until the
        // first page's response decides which to show.
        mProgressBar.setVisibility(View.VISIBLE);
        mNoMessagesTextView.setVisibility(View.GONE);

        mNotificationsRecyclerView = (RecyclerView) view.findViewById(R.id.notificationsRecyclerView);
        mNotificationsRecyclerView.setVisibility(View.GONE);
        mNotificationsRecyclerView.setAdapter(mNotificationsAdapter);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        mNotificationsRecyclerView.setLayoutManager(linearLayoutManager);
        mNotificationsRecyclerView.setHasFixedSize(true);
        // The listener's page value goes straight to loadNotifications, which adds one before
        // sending it.
        mNotificationsRecyclerView.addOnScrollListener(new EndlessRecyclerViewScrollListener(linearLayoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                // Scrolling while a page is pending asks for nothing, so the same page is not
                // requested twice.
                if (!mIsLoading)
                    loadNotifications(page);
            }
        });

        // The first page is page 0 here and 1 on the server.
        loadNotifications(0);
    }

    /**
     * Takes a zero-based page and sends page + 1; for example, page 2 is requested as page=3. It
     * does nothing while another load is pending. Pages after the first append a loading row,
     * which the response handler removes before adding the new entries.
     */
    private void loadNotifications(final int page) {
        if (!mIsLoading) {
            mIsLoading = true;
            Log.d(TAG, "page: " + (page + 1));
            // The URL carries the user id and the one-based page number as query parameters under
            // the display_notifications path.
            HttpUrl url = HttpUrlBuilder.getSyvetorUrlBuilder().addPathSegments("display_notifications")
                    .addQueryParameter("userid", String.valueOf(mUserId))
                    .addQueryParameter("page", String.valueOf(page + 1))
                    .build();

            Log.d(TAG, "URL: " + url);

            Request request = new Request.Builder()
                    .url(url)
                    .header("Content-Type", "application/json; charset=utf-8")
                    .build();

            // A null entry is shown as the loading row at the end of the list; a page asked for
            // again after a failure keeps the row that its first request added.
            if (page > 0 && !mNotificationLogs.contains(null)) {
                mNotificationLogs.add(null);
                // Notifies at the last index so the RecyclerView shows the new loading row at the
                // bottom.
                mNotificationsAdapter.notifyItemInserted(mNotificationLogs.size() - 1);
            }

            mOkHttpClient.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Log.e(TAG, e.getMessage(), e);
                    // UI work is handed to UiThread.runWhileAttached with this fragment, since it
                    // touches the activity, the views and the shared list.
                    UiThread.runWhileAttached(NotificationsListFragment.this, new Runnable() {
                        @Override
                        public void run() {
                            mIsLoading = false;
                            // The page is asked for again on retry; the first page's spinner, or
                            // the loading row, stays until it arrives.
                            RetrySnackbar.show(getActivity(), new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Retrying reuses the same zero-based page, and the page > 0
                                    // check avoids adding a second loading row.
                                    loadNotifications(page);
                                }
                            });
                        }
                    });
                }

                @Override
                public void onResponse(Call call, final Response response) throws IOException {
                    // The body is read here on the OkHttp callback thread, before switching
                    // threads, because string() reads the whole stream.
                    final String body = response.body().string();

                    UiThread.runWhileAttached(NotificationsListFragment.this, new Runnable() {
                        @Override
                        public void run() {
                            // Cleared on the UI thread, where the next page is asked for, once
                            // this page's loading row is gone.
                            mIsLoading = false;

                            // Removes the trailing loading row before new entries are appended.
                            // The size check covers an empty list on the first page.
                            if (mNotificationLogs.size() > 0 && mNotificationLogs.get(mNotificationLogs.size() - 1) == null) {
                                int progressIndex = mNotificationLogs.size() - 1;
                                mNotificationLogs.remove(progressIndex);
                                mNotificationsAdapter.notifyItemRemoved(progressIndex);
                            }

                            // An unsuccessful status adds no entries, but the loading row is still
                            // removed and the first page still settles its views below.
                            if (response.isSuccessful()) {
                                try {
                                    // Cut the JSON object out of any surrounding text in the body
                                    JSONArray dataJsonArray = new JSONObject(body.substring(body.indexOf("{"), body.lastIndexOf("}") + 1)).getJSONArray("data");
                                    // Records where the new rows begin so one range insert covers
                                    // them; for example, 20 existing rows plus 10 parsed entries
                                    // gives notifyItemRangeInserted(20, 10).
                                    int startIndex = mNotificationLogs.size();
                                    for (int i = 0; i < dataJsonArray.length(); ++i) {
                                        try {
                                            // Each element is taken as JSON text and mapped on its
                                            // own, so an entry that fails is logged and skipped
                                            // while the others are still added.
                                            NotificationLog notificationLog = mObjectMapper.readValue(dataJsonArray.getString(i), NotificationLog.class);
                                            mNotificationLogs.add(notificationLog);
                                        } catch (IOException e) {
                                            Log.e(TAG, e.getMessage(), e);
                                        }
                                    }
                                    mNotificationsAdapter.notifyItemRangeInserted(startIndex, mNotificationLogs.size() - startIndex);
                                } catch (JSONException | StringIndexOutOfBoundsException e) {
                                    Log.e(TAG, e.getMessage(), e);
                                }
                            }

                            // Only the first page changes the full-screen views: the list is shown
                            // if any entries arrived, otherwise the empty message is shown.
                            if (page == 0) {
                                mProgressBar.setVisibility(View.GONE);

                                if (mNotificationLogs.size() > 0)
                                    mNotificationsRecyclerView.setVisibility(View.VISIBLE);
                                else
                                    mNoMessagesTextView.setVisibility(View.VISIBLE);
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * Holds the loading row used for null entries in the list.
     */
    class ProgressViewHolder extends RecyclerView.ViewHolder {
        public ProgressBar progressBar;

        ProgressViewHolder(View v) {
            super(v);
            progressBar = (ProgressBar) v.findViewById(R.id.progressBar1);
        }
    }

    /**
     * Holds the title, date and content views of one notification row.
     */
    class NotificationLogViewHolder extends RecyclerView.ViewHolder {
        TextView mTitle;
        TextView mDate;
        TextView mContent;

        NotificationLogViewHolder(View v) {
            super(v);

            mTitle = (TextView) v.findViewById(R.id.title);
            mDate = (TextView) v.findViewById(R.id.date);
            mContent = (TextView) v.findViewById(R.id.content);
        }
    }

    /**
     * Adapter over the fragment's mNotificationLogs. A non-null entry becomes a notification row
     * and a null entry becomes the loading row.
     */
    class NotificationsAdapter extends RecyclerView.Adapter {
        static final int VIEW_TYPE_ITEM = 1;
        static final int VIEW_TYPE_PROGRESS = 2;

        @Override
        public int getItemCount() {
            return mNotificationLogs.size();
        }

        @Override
        public int getItemViewType(int position) {
            return mNotificationLogs.get(position) != null ? VIEW_TYPE_ITEM : VIEW_TYPE_PROGRESS;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder vh, int position) {
            // Loading rows fall through to the else branch, which only sets their spinner to
            // indeterminate.
            if (vh instanceof NotificationLogViewHolder) {
                NotificationLog notificationLog = mNotificationLogs.get(position);

                if (notificationLog != null) {
                    ((NotificationLogViewHolder) vh).mTitle.setText(notificationLog.getHeadings());
                    ((NotificationLogViewHolder) vh).mContent.setText(notificationLog.getContents());

                    // The time is taken as seconds since the epoch and multiplied by 1000 for
                    // milliseconds. Zero or a negative value hides the date view, because recycled
                    // rows may have it shown.
                    if (notificationLog.getNotificationTime() > 0) {
                        ((NotificationLogViewHolder) vh).mDate.setVisibility(View.VISIBLE);
                        // The date is rendered in the Jalali calendar in the Asia/Tehran zone, as
                        // year/month/day without zero padding. The month is zero-based as in
                        // Calendar, hence the +1.
                        JalaliCalendar jalaliCalendar = new JalaliCalendar(TimeZone.getTimeZone("Asia/Tehran"));
                        jalaliCalendar.setTimeInMillis(notificationLog.getNotificationTime() * 1000);
                        ((NotificationLogViewHolder) vh).mDate.setText(jalaliCalendar.get(Calendar.YEAR) + "/" + (jalaliCalendar.get(Calendar.MONTH) + 1) + "/" + jalaliCalendar.get(Calendar.DAY_OF_MONTH));
                    } else {
                        ((NotificationLogViewHolder) vh).mDate.setVisibility(View.GONE);
                    }
                }
            } else {
                ((ProgressViewHolder) vh).progressBar.setIndeterminate(true);
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            RecyclerView.ViewHolder holder;
            // The view type from getItemViewType picks the layout, and every type other than the
            // loading row gets a notification row.
            if (viewType == VIEW_TYPE_PROGRESS) {
                View v = LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.progressbar_item, viewGroup, false);

                holder = new ProgressViewHolder(v);
            } else {
                View v = LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.notifications_log_item, viewGroup, false);
                holder = new NotificationLogViewHolder(v);
            }
            return holder;
        }
    }
}
