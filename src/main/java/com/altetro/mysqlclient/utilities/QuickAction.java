/*
 * Builds the popup once, in the constructor, from the quickaction layout. Each addActionItem call
 * inflates one action_item row into the tracks container. show(anchor) displays the popup below
 * the anchor. Each row's click handler captures its position when the row is added. The listener
 * field is read only at tap time, so the calls may come in any order before show.
 */
package com.altetro.mysqlclient.utilities;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.altetro.mysqlclient.R;

/**
 * Popup anchored to a view that lists its action items (icon and title) in the order they were
 * added. Tapping an item closes the popup and reports the item's position to the listener.
 */
public class QuickAction {

    public interface OnActionItemClickListener {
        void onItemClick(int pos);
    }

    private final Context context;
    private final PopupWindow window;
    private final ViewGroup track;
    private OnActionItemClickListener listener;
    private int animStyle;

    public QuickAction(Context context) {
        this.context = context;
        View root = LayoutInflater.from(context).inflate(R.layout.quickaction, null);
        track = (ViewGroup) root.findViewById(R.id.tracks);
        // The popup is focusable (last argument true) and sized to its content. The background set
        // next, together with setOutsideTouchable, lets a touch outside the popup dismiss it.
        window = new PopupWindow(root, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, true);
        window.setBackgroundDrawable(new ColorDrawable(context.getResources().getColor(R.color.White)));
        window.setOutsideTouchable(true);
    }

    public void addActionItem(ActionItem action) {
        // The position is the child count before this row is added, so the first item gets 0 and
        // the second gets 1. Nothing here removes rows, so positions stay stable.
        final int pos = track.getChildCount();
        View item = LayoutInflater.from(context).inflate(R.layout.action_item, track, false);
        ((ImageView) item.findViewById(R.id.iv_icon)).setImageDrawable(action.getIcon());
        ((TextView) item.findViewById(R.id.tv_title)).setText(action.getTitle());
        item.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                window.dismiss();
                // With no listener set, a tap only dismisses the popup.
                if (listener != null) {
                    listener.onItemClick(pos);
                }
            }
        });
        track.addView(item);
    }

    /**
     * Any style other than 0 gives the popup the platform's dialog animation.
     */
    public void setAnimStyle(int animStyle) {
        this.animStyle = animStyle;
    }

    public void setOnActionItemClickListener(OnActionItemClickListener listener) {
        this.listener = listener;
    }

    public void show(View anchor) {
        // The animation is applied at show time, so calling setAnimStyle after show only affects
        // the next show.
        window.setAnimationStyle(animStyle != 0 ? android.R.style.Animation_Dialog : 0);
        window.showAsDropDown(anchor);
    }
}
