/*
 * Lays out a menu's items as buttons inside an action menu view, within a count and width budget,
 * and puts the rest behind an overflow button and popup. initForMenu sets the budget: half the
 * screen width, less the overflow button's width when overflow is reserved, and an item cap from
 * RecordingStore. flagActionItems uses that budget to mark which items become action buttons, and
 * updateMenuView then syncs the child views to those marks and adds or removes the overflow
 * button. initForMenu must run before flagActionItems, and updateMenuView expects menuView to be
 * set. showSubMenu anchors a popup to the bar view of a submenu's top-level item, while
 * showOverflowMenu opens the overflow popup from a posted task.
 */
package unnamed;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.view.menu.ActionMenuItemView;
import androidx.appcompat.widget.ActionMenuView;

import com.velrivan.reccoon.R;

import java.util.ArrayList;

public final class ToolbarMenuPresenter implements MenuPresenter {
    public final Context appContext;
    public final LayoutInflater inflater;
    public final int itemLayoutRes;
    public final int menuItemLayoutRes;
    /**
     * Used by flagActionItems as a map from group id to "this group still has a member shown as a
     * button"; it is cleared at the start of every pass.
     */
    public final SparseBooleanArray visibleItemIds;
    public final ActionMenuPresenterHolder actionViewItemHolder;
    public Context context;
    public MenuBuilder menu;
    public PresenterCallback callback;
    /**
     * Submenu popup built by showSubMenu; onMenuClosed dismisses it if it is showing.
     */
    public OverflowPopup actionPopup;
    /**
     * Non-null while an overflow open is queued on menuView; showOverflowMenu refuses to queue a
     * second one, and hideOverflowMenus removes it from the queue.
     */
    public OpenOverflowRunnable openOverflowTask;
    public OverflowButton overflowButton;
    public OverflowPopup overflowPopup;
    public MenuView menuView;
    /**
     * When reserveOverflowSet is false, initForMenu forces this to true on every call.
     */
    public boolean overflowReserved;
    public boolean reserveOverflowSet;
    /**
     * Pending icon for an overflow button that does not exist yet; initForMenu applies it once
     * when it creates the button, then clears it.
     */
    public Drawable overflowIcon;
    public boolean hasOverflowIcon;
    public int maxItemCount;
    /**
     * When true and any visible item has its action view expanded, flagActionItems cuts the item
     * cap to zero.
     */
    public boolean expandedActionView;
    public int availableWidth;
    /**
     * Half the display width in pixels, set by initForMenu; availableWidth is this minus the
     * overflow button's width.
     */
    public int maxItemWidth;
    public PopupCallback popupCallback;

    public ToolbarMenuPresenter(final Context context) {
        this.appContext = context;
        this.inflater = LayoutInflater.from(appContext);
        this.itemLayoutRes = R.layout.abc_action_menu_layout;
        this.menuItemLayoutRes = R.layout.abc_action_menu_item_layout;
        visibleItemIds = new SparseBooleanArray();
        actionViewItemHolder = new ActionMenuPresenterHolder(2, this);
    }

    @Override
    public final void setCallback(final PresenterCallback cb) {
        throw null;
    }

    @Override
    public final void initForMenu(final Context context, final MenuBuilder builder) {
        this.context = context;
        LayoutInflater.from(this.context);
        menu = builder;

        final RecordingStore store = RecordingStore.get(context);

        // reserveOverflowSet is never set in this class, so overflow stays reserved unless it is
        // set from outside.
        if (!this.reserveOverflowSet) {
            this.overflowReserved = true;
        }

        // Example: on a 1080-pixel-wide display this gives 540; if the overflow button measures
        // 96, availableWidth becomes 444.
        maxItemWidth = store.context.getResources().getDisplayMetrics().widthPixels / 2;
        maxItemCount = store.maxActionButtons();

        int width = maxItemWidth;

        if (overflowReserved) {
            if (overflowButton == null) {
                overflowButton = new OverflowButton(this, appContext);
                if (hasOverflowIcon) {
                    overflowButton.setImageDrawable(overflowIcon);
                    overflowIcon = null;
                    hasOverflowIcon = false;
                }
                // An UNSPECIFIED spec with size 0 lets the button report its natural size, which
                // is then taken off the width budget.
                final int spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
                overflowButton.measure(spec, spec);
            }
            width -= overflowButton.getMeasuredWidth();
        } else {
            // With no overflow reserved, the button is dropped and the full half-width is
            // available.
            overflowButton = null;
        }

        availableWidth = width;
    }

    @Override
    public final void updateMenuView() {
        final ViewGroup parent = (ViewGroup) this.menuView;
        boolean hasOverflow = false;

        if (parent != null) {
            int childIndex = 0;

            if (this.menu != null) {
                // Refreshed before reading, so the visible list matches the action flags that
                // flagActionItems set.
                this.menu.refreshActionItems();
                final ArrayList<MenuItemImpl> visibleItems = this.menu.getVisibleItems();
                final int itemCount = visibleItems.size();

                for (int i = 0; i < itemCount; i++) {
                    final MenuItemImpl item = visibleItems.get(i);

                    // Only items with flag bit 0x20 get a child view. childIndex counts the views
                    // placed so far, so children stay in the same order as those items.
                    if ((item.flags & 0x20) == 0x20) {
                        // The child already at this position is passed as a view to reuse, so an
                        // unchanged item keeps its view.
                        final View view = parent.getChildAt(childIndex);
                        final MenuItemImpl oldData =
                                view instanceof MenuItemView ? ((MenuItemView) view).getItemData() : null;
                        final View itemView = getItemView(item, view, parent);

                        // A reused view now showing a different item drops its pressed state and
                        // skips drawable animations, so the old item's touch feedback does not
                        // carry over.
                        if (item != oldData) {
                            itemView.setPressed(false);
                            itemView.jumpDrawablesToCurrentState();
                        }
                        // A new or different view is detached from any old parent before being
                        // inserted at this position, because a view can have only one parent.
                        if (itemView != view) {
                            final ViewGroup itemParent = (ViewGroup) itemView.getParent();

                            if (itemParent != null) {
                                itemParent.removeView(itemView);
                            }
                            ((ViewGroup) menuView).addView(itemView, childIndex);
                        }
                        childIndex++;
                    }
                }
            }

            // Remove leftover views, keeping the overflow button.
            while (childIndex < parent.getChildCount()) {
                // The overflow button is stepped over here rather than removed; the code below
                // decides whether it stays.
                if (parent.getChildAt(childIndex) == overflowButton) {
                    childIndex++;
                } else {
                    parent.removeViewAt(childIndex);
                }
            }
        }

        ((View) menuView).requestLayout();

        if (menu != null) {
            menu.refreshActionItems();
            final ArrayList<MenuItemImpl> actionItems = menu.actionItems;

            for (int i = 0, size = actionItems.size(); i < size; i++) {
                // Each action item's provider is pointed back at this presenter.
                final ActionViewHolder provider = actionItems.get(i).actionProvider;
                if (provider != null) {
                    provider.presenter = this;
                }
            }
        }

        ArrayList<MenuItemImpl> nonActionItems = null;

        if (menu != null) {
            menu.refreshActionItems();
            nonActionItems = menu.nonActionItems;
        }

        // Example: a single non-action item whose action view is expanded needs no overflow; two
        // or more non-action items always do.
        if (overflowReserved && nonActionItems != null) {

            final int itemCount = nonActionItems.size();
            if (itemCount == 1) {
                hasOverflow = !nonActionItems.get(0).actionViewExpanded;
            } else if (itemCount > 0) {
                hasOverflow = true;
            }
        }

        if (hasOverflow) {
            if (overflowButton == null) {
                overflowButton = new OverflowButton(this, appContext);
            }
            final ViewGroup overflowButtonParent = (ViewGroup) overflowButton.getParent();
            // The button is re-parented only when it is not already a child of menuView, which
            // avoids a needless remove and add on each update.
            if (overflowButtonParent != menuView) {
                if (overflowButtonParent != null) {
                    overflowButtonParent.removeView(overflowButton);
                }
                final ActionMenuView menuViewAs = (ActionMenuView) menuView;
                final OverflowButton overflowButton = this.overflowButton;
                final OverflowLayoutParams params = ActionMenuView.i();
                // The params from ActionMenuView.i() are marked as overflow-button params before
                // the button is added at the end.
                params.isOverflowButton = true;
                menuViewAs.addView(overflowButton, params);
            }
        } else if (overflowButton != null && overflowButton.getParent() == menuView) {
            ((ViewGroup) menuView).removeView(overflowButton);
        }

        ((ActionMenuView) menuView).setOverflowReserved(overflowReserved);
    }

    public final View getItemView(final MenuItemImpl item, final View convertView, final ViewGroup parent) {
        View actionView = item.getActionView();
        // A plain item view is used when the item has no action view, and also when its action
        // view is collapsible; otherwise the action view itself is returned.
        if (actionView == null || item.hasCollapsibleActionView()) {
            final MenuItemView itemView;

            if (convertView instanceof MenuItemView) {
                itemView = (MenuItemView) convertView;
            } else {
                // Inflated without attaching, because updateMenuView inserts it at a chosen index
                // itself.
                itemView = (MenuItemView) inflater.inflate(this.menuItemLayoutRes, parent, false);
            }

            itemView.initialize(item);

            ((ActionMenuItemView) itemView).setItemInvoker((ActionMenuView) this.menuView);

            // One PopupCallback is created lazily and shared by every item view.
            if (popupCallback == null) {
                popupCallback = new PopupCallback(this);
            }

            ((ActionMenuItemView) itemView).setPopupCallback(this.popupCallback);
            actionView = (View) itemView;
        }

        // Hide the item's view while its action view is expanded.
        actionView.setVisibility(item.actionViewExpanded ? View.GONE : View.VISIBLE);

        final ViewGroup.LayoutParams lp = actionView.getLayoutParams();

        // Params that are already OverflowLayoutParams are kept; any others are passed through
        // ActionMenuView.j.
        if (!(lp instanceof OverflowLayoutParams)) {
            actionView.setLayoutParams(ActionMenuView.j(lp));
        }

        return actionView;
    }

    @Override
    public final boolean showSubMenu(final SubMenuBuilder menu) {
        if (menu.hasVisibleItems()) {
            SubMenuBuilder topSubMenu = menu;

            // Walks up through nested submenus to the one directly under this presenter's menu,
            // since only its item has a view in the bar. This relies on the parent chain reaching
            // this.menu.
            while (topSubMenu.parentMenu != this.menu) {
                topSubMenu = (SubMenuBuilder) topSubMenu.parentMenu;
            }
            final MenuItemImpl topItem = topSubMenu.item;

            // Find the view showing the top-level item to anchor the popup to.
            final ViewGroup parent = (ViewGroup) this.menuView;
            View anchor = null;
            if (parent != null) {
                final int childCount = parent.getChildCount();
                for (int i = 0; i < childCount; i++) {
                    final View child = parent.getChildAt(i);
                    if (child instanceof MenuItemView && ((MenuItemView) child).getItemData() == topItem) {
                        anchor = child;
                        break;
                    }
                }
            }

            // If the top-level item has no view to anchor to, no popup is made and the caller gets
            // false.
            if (anchor == null) {
                return false;
            }

            // Icons are forced on if at least one visible child item has an icon.
            boolean useIcons = false;

            final int itemCount = menu.items.size();
            for (int i = 0; i < itemCount; i++) {
                final MenuItem childItem = menu.getItem(i);
                if (childItem.isVisible() && childItem.getIcon() != null) {
                    useIcons = true;
                    break;
                }
            }

            this.actionPopup = new OverflowPopup(this, this.context, menu, anchor);
            this.actionPopup.forceShowIcon = useIcons;
            final MenuPopup shownPopup = this.actionPopup.popup;
            if (shownPopup != null) {
                shownPopup.setForceShowIcon(useIcons);
            }

            final MenuPopupHelper popup = this.actionPopup;
            // An already-showing popup is not shown again, but the callback is still told about
            // the opened submenu.
            if (!popup.isShowing()) {
                if (popup.anchorView == null) {
                    Failures.fail("MenuPopupHelper cannot be used without an anchor");

                    return false;
                }
                popup.showPopup(0, 0, false, false);
            }
            if (callback != null) {
                callback.onOpenSubMenu(menu);
            }
            return true;
        }
        return false;
    }

    @Override
    public final boolean shouldIncludeItem(final MenuItemImpl menuItem) {
        return false;
    }

    @Override
    public final boolean collapseItemActionView(final MenuItemImpl item) {
        return false;
    }

    /** Is the overflow menu currently showing? */
    public final boolean isOverflowMenuShowing() {
        return overflowPopup != null && overflowPopup.isShowing();
    }

    /**
     * Cancels a pending overflow open, or hides the overflow menu.
     * @return true if there was a pending open or an overflow popup, otherwise false
     */
    public final boolean hideOverflowMenus() {
        // A queued open is cancelled first and reported as true without touching any popup.
        if (openOverflowTask != null && menuView != null) {
            ((View) menuView).removeCallbacks(openOverflowTask);
            openOverflowTask = null;
            return true;
        }

        final MenuPopupHelper popup = overflowPopup;
        if (popup != null) {
            if (popup.isShowing()) {
                popup.popup.dismiss();
            }
            // Returns true whenever an overflow popup object exists, even if it was not showing.
            return true;
        }

        return false;
    }

    @Override
    public final void onMenuClosed(final MenuBuilder menu, final boolean allMenusAreClosing) {
        // Both the overflow popup and the submenu popup are closed before the callback hears of
        // the close.
        hideOverflowMenus();
        final MenuPopupHelper popup = this.actionPopup;
        if (popup != null && popup.isShowing()) {
            popup.popup.dismiss();
        }
        if (this.callback != null) {
            this.callback.onCloseMenu(menu, allMenusAreClosing);
        }
    }

    @Override
    public final boolean flagActionItems() {
        final MenuBuilder menu = this.menu;
        ArrayList<MenuItemImpl> visibleItems = null;
        int itemCount = 0;
        if (menu != null) {
            visibleItems = menu.getVisibleItems();
            itemCount = visibleItems.size();
        }

        // Works on local copies so the budget from initForMenu is not used up across calls.
        int maxActions = maxItemCount;
        int widthLimit = availableWidth;
        final int querySpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        final ViewGroup parent = (ViewGroup) this.menuView;
        int requestedItems = 0;
        int requestedActionItems = 0;
        int firstActionWidth = 0;
        boolean hasNonActionItems = false;
        // First pass: counts items with showAsAction bit 2 (always made buttons) and bit 1 (made
        // buttons only if there is room), and notes any with neither bit.
        for (int i = 0; i < itemCount; i++) {
            final MenuItemImpl item = visibleItems.get(i);
            if ((item.showAsAction & 2) == 2) {
                requestedActionItems++;
            } else if ((item.showAsAction & 1) == 1) {
                requestedItems++;
            } else {
                hasNonActionItems = true;
            }

            if (expandedActionView && item.actionViewExpanded) {
                maxActions = 0;
            }
        }

        // Keeps one slot for the overflow button. Example: cap 4, two bit-2 items and three bit-1
        // items: 5 > 4 leaves 3, minus 2 gives 1 slot for bit-1 items.
        if (overflowReserved && (hasNonActionItems || requestedItems + requestedActionItems > maxActions)) {
            maxActions--;
        }
        maxActions -= requestedActionItems;

        final SparseBooleanArray seenGroups = visibleItemIds;
        seenGroups.clear();

        for (int i = 0; i < itemCount; i++) {
            final MenuItemImpl item = visibleItems.get(i);
            final boolean isAction = (item.showAsAction & 2) == 2;
            final int groupId = item.groupId;

            // Bit-2 items become buttons unconditionally. Their width is still charged, so
            // widthLimit can go negative and keep bit-1 items out.
            if (isAction) {
                final View v = getItemView(item, null, parent);
                v.measure(querySpec, querySpec);
                final int measuredWidth = v.getMeasuredWidth();
                widthLimit -= measuredWidth;
                if (firstActionWidth == 0) {
                    firstActionWidth = measuredWidth;
                }
                if (groupId != 0) {
                    seenGroups.put(groupId, true);
                }

                item.setIsActionButton(true);
            } else if ((item.showAsAction & 1) == 1) {
                // If this item doesn't fit, earlier items of its group are demoted too.
                boolean inGroup = seenGroups.get(groupId);
                // A bit-1 item may take a slot if one is left or a member of its group is already
                // a button, and only while width remains.
                boolean isAllowedWithinWidthLimit = (maxActions > 0 || inGroup) && widthLimit > 0;

                if (isAllowedWithinWidthLimit) {
                    final View v = getItemView(item, null, parent);
                    v.measure(querySpec, querySpec);
                    final int measuredWidth = v.getMeasuredWidth();
                    widthLimit -= measuredWidth;
                    if (firstActionWidth == 0) {
                        firstActionWidth = measuredWidth;
                    }
                    // The last item that fits may overrun by up to the first button's width.
                    // Example: 100 left, item 150 gives -50; with a first width of 120, -50 + 120
                    // = 70 > 0, so it is allowed.
                    isAllowedWithinWidthLimit &= (widthLimit + firstActionWidth) > 0;
                }

                if (isAllowedWithinWidthLimit && groupId != 0) {
                    seenGroups.put(groupId, true);
                } else if (inGroup) {
                    seenGroups.put(groupId, false);
                    for (int j = 0; j < i; j++) {
                        final MenuItemImpl areYouMyDaddy = visibleItems.get(j);
                        if (areYouMyDaddy.groupId == groupId) {
                            if ((areYouMyDaddy.flags & 0x20) == 0x20) {
                                maxActions++;
                            }
                            areYouMyDaddy.setIsActionButton(false);
                        }
                    }
                }

                // Group id 0 is never recorded, so ungrouped items never demote each other.
                if (isAllowedWithinWidthLimit) {
                    maxActions--;
                }

                item.setIsActionButton(isAllowedWithinWidthLimit);
            } else {
                item.setIsActionButton(false);
            }
        }
        // Always reports true.
        return true;
    }

    /**
     * Display the overflow menu if one is present.
     * @return true if the overflow menu was shown, false otherwise.
     */
    public final boolean showOverflowMenu() {
        // Refuses when overflow is not reserved, the popup is already showing, the menu or view is
        // missing, or an open is already queued.
        if (overflowReserved && !isOverflowMenuShowing() && menu != null && menuView != null && openOverflowTask == null) {

            menu.refreshActionItems();
            // With no non-action items the popup would be empty, so nothing is queued.
            if (menu.nonActionItems.isEmpty()) {
                return false;
            }

            final OverflowPopup overflowPopup =
                    new OverflowPopup(this, this.context, this.menu, overflowButton);
            // Stored so that a repeat call and hideOverflowMenus can both see that an open is
            // pending.
            openOverflowTask = new OpenOverflowRunnable(this, 0, overflowPopup);
            // The popup is opened from a posted task.
            ((View) menuView).post(openOverflowTask);

            return true;
        }
        return false;
    }
}
