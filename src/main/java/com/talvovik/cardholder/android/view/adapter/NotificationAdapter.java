/*
 * Shows notifications as rows with an event logo, a type icon, title, summary, relative age and an
 * optional picture. Background and age color tell read from unread. The logo comes from the
 * notification itself, or, when that is empty, from the first event in the given list whose id
 * equals its event_id. The age text comes from getTimeAgo, which uses the created_at value as
 * parsed by TimeHelper.
 */
package com.talvovik.cardholder.android.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.talvovik.cardholder.android.R;
import com.talvovik.cardholder.android.common.utils.StringHelper;
import com.talvovik.cardholder.android.common.utils.TimeHelper;
import com.talvovik.cardholder.android.model.Event;
import com.talvovik.cardholder.android.model.Notification;

import java.util.Date;
import java.util.List;

public class NotificationAdapter extends BaseAdapter {

    private final Context mContext;
    private final List<Notification> arrNotification;
    /**
     * Searched only to find a fallback logo for notifications that have none of their own.
     */
    private final List<Event> arrEvents;

    public NotificationAdapter(Context context, List<Notification> arrNotification, List<Event> arrEvents) {
        mContext = context;
        this.arrNotification = arrNotification;
        this.arrEvents = arrEvents;
    }

    @Override
    public int getCount() {
        return arrNotification.size();
    }

    @Override
    public Notification getItem(int position) {
        return arrNotification.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    /**
     * Works in whole seconds and floor-divides down through minutes, hours and days. A month
     * counts as 30 days and a year as 365. The first matching branch wins. For example, 90 minutes
     * gives 5400 s, minutes 90, hours 1, and so "hour ago". 45 days gives months 1, and so "month
     * ago". A future date gives a negative difference, which shows "just now".
     */
    private String getTimeAgo(Context context, Date date) {
        long time = date.getTime();
        long now = System.currentTimeMillis();

        // Integer division truncates, so 119 seconds counts as 1 minute.
        long difference = (now - time) / 1000;
        long minutes = difference / 60;
        long hours = minutes / 60;
        long days = hours / 24;
        long months = days / 30;
        long years = days / 365;

        if (difference < 60) {
            return context.getString(R.string.time_just_now);
        } else if (minutes == 1) {
            return context.getString(R.string.time_minute_ago);
        } else if (minutes < 60) {
            return context.getString(R.string.time_minutes_ago, minutes);
        } else if (hours == 1) {
            return context.getString(R.string.time_hour_ago);
        } else if (hours < 24) {
            return context.getString(R.string.time_hours_ago, hours);
        } else if (days == 1) {
            return context.getString(R.string.time_day_ago);
        } else if (days < 30) {
            return context.getString(R.string.time_days_ago, days);
        } else if (months == 1) {
            return context.getString(R.string.time_month_ago);
        } else if (months < 12) {
            return context.getString(R.string.time_months_ago, months);
        } else if (years <= 1) {
            return context.getString(R.string.time_year_ago);
        } else {
            return context.getString(R.string.time_years_ago, years);
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder;
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            convertView = inflater.inflate(R.layout.row_notification, null);
            holder = new Holder();
            holder.layoutRow = convertView.findViewById(R.id.layout_row);
            holder.imgEventPhoto = convertView.findViewById(R.id.img_event_photo);
            holder.imgNotificationIcon = convertView.findViewById(R.id.img_notification_icon);
            holder.txtTitle = convertView.findViewById(R.id.txt_title);
            holder.txtSummaryText = convertView.findViewById(R.id.txt_summary_text);
            holder.txtCreatedAt = convertView.findViewById(R.id.txt_created_at);
            holder.imgNotification = convertView.findViewById(R.id.img_notification);
            holder.view = convertView;
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }

        Notification notification = arrNotification.get(position);
        if (notification == null) {
            return convertView;
        }

        // A non-empty logo on the notification takes precedence over the event lookup.
        String eventLogoUrl = notification.logo_url;
        if (StringHelper.isEmpty(eventLogoUrl)) {
            for (Event item : arrEvents) {
                // The first matching event wins. With no match the logo stays empty and the
                // incognito image is shown.
                if (item.id == notification.event_id) {
                    eventLogoUrl = item.logo_url;
                    break;
                }
            }
        }
        if (!StringHelper.isEmpty(eventLogoUrl)) {
            Glide.with(mContext).load(eventLogoUrl)
                    .circleCrop()
                    .apply(RequestOptions.circleCropTransform())
                    .into(holder.imgEventPhoto);
        } else {
            // Clearing cancels any load the recycled row still had, so the placeholder is not
            // overwritten by an old logo.
            Glide.with(mContext).clear(holder.imgEventPhoto);
            holder.imgEventPhoto.setImageResource(R.drawable.ic_incognito);
        }

        // A promo takes priority, so a notification with promo 5 and tokens also shows the promo
        // icon. The token icon needs both token_number and token_amount above 0, and anything else
        // shows the message icon.
        if (notification.promo_amount > 0) {
            holder.imgNotificationIcon.setImageResource(R.drawable.ic_notification_promo);
        } else if (notification.token_number > 0 && notification.token_amount > 0) {
            holder.imgNotificationIcon.setImageResource(R.drawable.ic_notification_token);
        } else {
            holder.imgNotificationIcon.setImageResource(R.drawable.ic_notification_message);
        }

        holder.txtTitle.setText(notification.title);
        holder.txtSummaryText.setText(notification.summary_text);

        Date createdAt = TimeHelper.getNotificationDate(notification.created_at);
        String timeAgo = getTimeAgo(mContext, createdAt);
        holder.txtCreatedAt.setText(timeAgo);
        // Read rows get the read background and black age text, unread rows the unread background
        // and blue age text. Both branches are set, so a recycled row does not keep its old look.
        if (notification.is_read) {
            holder.layoutRow.setBackgroundResource(R.drawable.btn_round_notification_read);
            holder.txtCreatedAt.setTextColor(ContextCompat.getColor(mContext, R.color.black));
        } else {
            holder.layoutRow.setBackgroundResource(R.drawable.btn_round_notification_unread);
            holder.txtCreatedAt.setTextColor(ContextCompat.getColor(mContext, R.color.blue));
        }

        // The picture view is shown and loaded only for a non-empty picture. Otherwise it is
        // removed from the layout with GONE.
        if (!StringHelper.isEmpty(notification.picture)) {
            holder.imgNotification.setVisibility(View.VISIBLE);
            Glide.with(mContext).load(notification.picture)
                    .centerCrop()
                    .into(holder.imgNotification);
        } else {
            holder.imgNotification.setVisibility(View.GONE);
        }

        convertView.setTag(holder);
        return convertView;
    }

    /**
     * Caches the row's child views so that findViewById runs only on inflation.
     */
    static class Holder {
        LinearLayout layoutRow;
        ImageView imgEventPhoto;
        ImageView imgNotificationIcon;
        TextView txtTitle;
        TextView txtSummaryText;
        TextView txtCreatedAt;
        ImageView imgNotification;
        View view;
    }
}
