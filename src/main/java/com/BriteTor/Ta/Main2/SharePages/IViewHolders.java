/*
 * Binds inflated layouts to typed fields for the event and sharing pages. IViewHolders subclasses
 * inflate a layout, attach it to the given parent at once, then look up each child by id once in
 * the constructor, so callers use final fields instead of repeated lookups. The three
 * RecyclerView.ViewHolder classes inflate item rows without attaching them and keep one button
 * each. GridSpacingItemDecoration computes per-item offsets so grid columns get equal gaps.
 */
package com.BriteTor.Ta.Main2.SharePages;

import android.content.Context;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import com.BriteTor.Ta.R;
import com.BriteTor.Ta.TFXPollingView;
import com.BriteTor.Ta.TFXWhiteBoardView;
import com.BriteTor.Ta.UiComponents.NonOffAbleTabButton;
import com.BriteTor.Ta.UiComponents.RippleButton;
import com.BriteTor.Ta.UiComponents.RippleImageButton;

abstract class IViewHolders {
    /**
     * Root of the inflated layout; every lookup searches beneath it, so each id must exist in that
     * layout.
     */
    final private View me;

    // Create view & add
    IViewHolders(Context context, ViewGroup parent, int layout) {
        // Inflating with attachToRoot false still builds layout parameters from the parent; the
        // explicit addView then attaches the root.
        me = LayoutInflater.from(context).inflate(layout, parent, false);
        parent.addView(me);
    }

    // Find view by id
    <VIEW_TYPE extends View> VIEW_TYPE findViewById(int id) {
        // The result is cast to whatever type the receiving field has, so a mismatched view type
        // fails with ClassCastException at that assignment, and an id absent from the layout
        // yields null.
        return me != null ? me.findViewById(id) : null;
    }

    /**
     * The row layout must contain R.id.button; it is inflated unattached because RecyclerView adds
     * item views itself.
     */
    static final class SimpleItemViewHolder extends RecyclerView.ViewHolder {
        final View button;

        SimpleItemViewHolder(Context context, ViewGroup parent, int layout) {
            super(LayoutInflater.from(context).inflate(layout, parent, false));

            button = itemView.findViewById(R.id.button);
        }
    }

    /**
     * Same shape as SimpleItemViewHolder but fixed to the component_photo layout and its photo
     * view.
     */
    static final class PhotoItemViewHolder extends RecyclerView.ViewHolder {
        final RippleImageButton button;

        PhotoItemViewHolder(Context context, ViewGroup parent) {
            super(LayoutInflater.from(context).inflate(R.layout.component_photo, parent, false));

            button = itemView.findViewById(R.id.photo);
        }
    }

    /**
     * Differs from PhotoItemViewHolder only in using the component_photo_background layout.
     */
    static final class BackgroundPhotoItemViewHolder extends RecyclerView.ViewHolder {
        final RippleImageButton button;

        BackgroundPhotoItemViewHolder(Context context, ViewGroup parent) {
            super(LayoutInflater.from(context).inflate(R.layout.component_photo_background, parent, false));

            button = itemView.findViewById(R.id.photo);
        }
    }

    /**
     * Row for one session; the layout is passed in, so any layout holding these six ids works.
     */
    static final class CalendarViewHolder extends IViewHolders {
        final AppCompatImageView statusCircle;
        final AppCompatTextView sessionTitle;
        final AppCompatTextView sessionOwner;
        final AppCompatTextView sessionCode;
        final AppCompatTextView sessionDuration;
        final LinearLayout doEnterSession;

        /**
         * The superclass constructor has already inflated and attached the layout, so these
         * lookups search it.
         */
        CalendarViewHolder(Context context, ViewGroup parent, int layout) {
            super(context, parent, layout);

            statusCircle = findViewById(R.id.sessionStatus);
            sessionTitle = findViewById(R.id.sessionTitle);
            sessionOwner = findViewById(R.id.sessionOwner);
            sessionCode = findViewById(R.id.sessionCode);
            sessionDuration = findViewById(R.id.sessionDuration);
            doEnterSession = findViewById(R.id.doEnterSession);
        }
    }

    /**
     * Page for picking a background: a photo grid plus an overlay view, using a fixed layout.
     */
    static final class SelectBackgroundViewHolder extends IViewHolders {
        final RecyclerView photos;
        final PhotoOverlayView photoOverlay;

        SelectBackgroundViewHolder(Context c, ViewGroup p) {
            super(c, p, R.layout.main_select_background_gallery);

            photos = findViewById(R.id.main_select_background_galleryTabItem_photos);
            photoOverlay = findViewById(R.id.main_select_background_galleryTabItem_photoOverlay);
        }
    }


    /**
     * Shares spacing across spanCount columns so every gap has the same width; includeEdge decides
     * whether the outer edges and the top of the first row also get spacing.
     */
    static final class GridSpacingItemDecoration extends RecyclerView.ItemDecoration {
        private final int spanCount;
        private final int spacing;
        private final boolean includeEdge;

        public GridSpacingItemDecoration(int spanCount, int spacing, boolean includeEdge) {
            this.spanCount = spanCount;
            this.spacing = spacing;
            this.includeEdge = includeEdge;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            // The column is the adapter position modulo spanCount, which matches the grid only
            // when every item takes one cell.
            int position = parent.getChildAdapterPosition(view);
            int column = position % spanCount;

            if (includeEdge) {
                // With spanCount 3 and spacing 30, columns 0, 1, 2 get left 30, 20, 10 and right
                // 10, 20, 30: outer edges are 30 and each inner gap is 10 + 20 = 30. Integer
                // division can shift a pixel when spacing is not a multiple of spanCount.
                outRect.left = spacing - column * spacing / spanCount;
                outRect.right = (column + 1) * spacing / spanCount;

                // Only the first row gets top spacing while every row gets bottom spacing, so each
                // gap between rows is one spacing wide.
                if (position < spanCount)
                    outRect.top = spacing;

                outRect.bottom = spacing;
            } else {
                // The same 3 and 30 give left 0, 10, 20 and right 20, 10, 0: outer edges stay
                // flush and each inner gap is still 30.
                outRect.left = column * spacing / spanCount;
                outRect.right = spacing - (column + 1) * spacing / spanCount;
                // Rows after the first get top spacing, so rows are separated but nothing is added
                // above or below the grid.
                if (position >= spanCount)
                    outRect.top = spacing;
            }
        }
    }

    /**
     * Gallery tab page with a photo grid, an overlay, and a toolbar holding back and share
     * buttons.
     */
    static final class GalleryEventPageViewHolder extends IViewHolders {
        final RecyclerView photos;
        final PhotoOverlayView photoOverlay;
        final RelativeLayout toolbar;
        final RippleButton doBack;
        final RippleImageButton doShare;

        GalleryEventPageViewHolder(Context c, ViewGroup p) {
            super(c, p, R.layout.main2_event_pages2_gallery);

            photos = findViewById(R.id.main2EventPages_galleryTabItem_photos);
            photoOverlay = findViewById(R.id.main2EventPages_galleryTabItem_photoOverlay);
            toolbar = findViewById(R.id.main2EventPages_galleryTabItem_toolbar);
            doBack = findViewById(R.id.main2EventPages_galleryTabItem_doBack);
            doShare = findViewById(R.id.main2EventPages_galleryTabItem_doShare);
        }
    }

    /**
     * Home tab page with clock text views for date, time and am/pm, plus a WebView for events.
     */
    static final class HomeEventPageViewHolder extends IViewHolders {

        final LinearLayout clockLayout;
        final TextView date, time, ampm;
        final WebView events;

        HomeEventPageViewHolder(Context c, ViewGroup p) {
            super(c, p, R.layout.main2_event_pages0_home);

            clockLayout = findViewById(R.id.main2EventPages_homeTabItem_clockLayout);
            date = findViewById(R.id.main2EventPages_homeTabItem_date);
            time = findViewById(R.id.main2EventPages_homeTabItem_time);
            ampm = findViewById(R.id.main2EventPages_homeTabItem_ampm);
            events = findViewById(R.id.main2EventPages_homeTabItem_events);
        }
    }

    /**
     * Tab strip with the home, share, gallery and web tab buttons, a gap view and a separator; the
     * layout is passed in.
     */
    static final class SharingContentsViewHolder extends IViewHolders {
        final LinearLayout tabs;
        final ViewGroup gap;
        final NonOffAbleTabButton homeTabButton, shareTabButton, galleryTabButton, webTabButton;
        final View separator;


        SharingContentsViewHolder(Context c, ViewGroup parent, int layout) {
            super(c, parent, layout);

            tabs = findViewById(R.id.main2EventPages_tabs);
            gap = findViewById(R.id.main2EventPages_gap);
            homeTabButton = findViewById(R.id.main2EventPages_homeTabButton);
            shareTabButton = findViewById(R.id.main2EventPages_shareTabButton);
            galleryTabButton = findViewById(R.id.main2EventPages_galleryTabButton);
            webTabButton = findViewById(R.id.main2EventPages_webTabButton);
            separator = findViewById(R.id.mainEventPages_separator2);
        }
    }

    /**
     * Share tab page: a container with whiteboard, polling, web and animation views, a navigation
     * bar and a drawing toolbar.
     */
    static final class ShareEventPageViewHolder extends IViewHolders {
        final FrameLayout itemView;
        final TFXWhiteBoardView itemWhiteBoard;
        final TFXPollingView itemPolling;
        final WebView itemWeb;
        final View itemAnimationBoard;

        final RelativeLayout navigationBar;
        final RippleImageButton navigationBar_goBack;
        final RippleImageButton navigationBar_goForward;
        final RippleImageButton navigationBar_doRefresh;
        final RippleImageButton navigationBar_doShare;

        /**
         * Drawing toolbar with open and close buttons, a functions panel, erase-all and method
         * buttons, two thickness buttons and three colour buttons.
         */
        final RelativeLayout drawBar;
        final RippleImageButton drawBar_doOpen;
        final RippleImageButton drawBar_doClose;
        final RelativeLayout drawBar_functions;


        final RippleImageButton drawBar_eraseAll;
        final RippleImageButton drawBar_method;

        final RippleImageButton drawBar_thick6;
        final RippleImageButton drawBar_thick2;


        final RippleImageButton drawBar_blue;
        final RippleImageButton drawBar_green;
        final RippleImageButton drawBar_red;

        ShareEventPageViewHolder(Context c, ViewGroup p, int l) {
            super(c, p, l);

            itemView = findViewById(R.id.main2ShareEventPage_itemView);
            itemWhiteBoard = findViewById(R.id.main2ShareEventPage_itemWhiteBoard);
            itemPolling = findViewById(R.id.main2ShareEventPage_itemPolling);
            itemWeb = findViewById(R.id.main2ShareEventPage_itemWeb);
            itemAnimationBoard = findViewById(R.id.main2ShareEventPage_itemAnimationBoard);

            navigationBar = findViewById(R.id.main2ShareEventPage_navigationBar);
            navigationBar_goBack = findViewById(R.id.main2ShareEventPage_navigationBar_goBack);
            navigationBar_goForward = findViewById(R.id.main2ShareEventPage_navigationBar_goForward);
            navigationBar_doRefresh = findViewById(R.id.main2ShareEventPage_navigationBar_doRefresh);
            // This field is bound to the doFocus id in the layout.
            navigationBar_doShare = findViewById(R.id.main2ShareEventPage_navigationBar_doFocus);

            drawBar = findViewById(R.id.main2ShareEventPage_drawBar);
            drawBar_doOpen = findViewById(R.id.main2ShareEventPage_drawBar_doOpen);
            drawBar_doClose = findViewById(R.id.main2ShareEventPage_drawBar_doClose);
            drawBar_functions = findViewById(R.id.main2ShareEventPage_drawBar_functions);
            drawBar_eraseAll = findViewById(R.id.main2ShareEventPage_drawBar_eraseAll);
            drawBar_method = findViewById(R.id.main2ShareEventPage_drawBar_method);
            drawBar_thick6 = findViewById(R.id.main2ShareEventPage_drawBar_thick6);
            drawBar_thick2 = findViewById(R.id.main2ShareEventPage_drawBar_thick2);
            drawBar_blue = findViewById(R.id.main2ShareEventPage_drawBar_colorBlue);
            drawBar_green = findViewById(R.id.main2ShareEventPage_drawBar_colorGreen);
            drawBar_red = findViewById(R.id.main2ShareEventPage_drawBar_colorRed);
        }
    }

    /**
     * Web tab page with a search bar, five navigation buttons and a container holding the WebView.
     */
    static final class WebEventPageViewHolder extends IViewHolders {
        final RelativeLayout searchBar;
        final ImageView headIcon;
        final RippleImageButton actionIcon;
        final EditText searchEditText;

        final RippleImageButton goBack, goForward, doReload, goHome, doShare;

        final RelativeLayout webViewContainer;
        final WebView webView;

        WebEventPageViewHolder(Context c, ViewGroup p, int l) {
            super(c, p, l);

            searchBar = findViewById(R.id.mainEventPages_webTabItem_searchBar);
            headIcon = findViewById(R.id.mainEventPages_webTabItem_headIcon);
            actionIcon = findViewById(R.id.mainEventPages_webTabItem_actionIcon);
            searchEditText = findViewById(R.id.mainEventPages_webTabItem_searchEditText);

            goBack = findViewById(R.id.mainEventPages_webTabItem_navigationBar_goBack);
            goForward = findViewById(R.id.mainEventPages_webTabItem_navigationBar_goForward);
            doReload = findViewById(R.id.mainEventPages_webTabItem_navigationBar_doReload);
            goHome = findViewById(R.id.mainEventPages_webTabItem_navigationBar_goHome);
            doShare = findViewById(R.id.mainEventPages_webTabItem_navigationBar_doShare);

            webViewContainer = findViewById(R.id.mainEventPages_webTabItem_webViewContainer);
            webView = findViewById(R.id.mainEventPages_webTabItem_webView);
        }

    }
}
