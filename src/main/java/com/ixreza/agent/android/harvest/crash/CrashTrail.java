/*
 * Records user interface interactions for crash trails (clicks, list item clicks and selections,
 * menu and options item picks, page selections) by passing each callback's arguments unchanged to
 * UserActionTracker.getInstance(). The instance itself comes from CrashTrailHolder and holds no
 * state of its own.
 */
package com.ixreza.agent.android.harvest.crash;

import android.view.View;

import com.ixreza.useraction.UserActionTracker;

import app.crash.trail.CrashTrailHolder;

/**
 * crash足迹记录
 * 记录 View click、onItemClick、onItemSelected
 * onPageSelected
 * onMenuItemClick、onOptionsItemSelected
 */
public class CrashTrail {
    public CrashTrail() {

    }

    /**
     * The byte argument is unused; this constructor behaves exactly like the no-argument one.
     */
    public CrashTrail(byte ignored) {
        this();
    }

    public static CrashTrail getInstance() {
        return CrashTrailHolder.getTrail();
    }

    public void onClickEventEnter(View view, Object ctx) {
        UserActionTracker.getInstance().recordClicked(view, ctx);
    }

    /**
     * position is forwarded as given, with no range check against the list.
     */
    public void onItemClickEnter(View listView, int position, Object ctx) {
        UserActionTracker.getInstance().recordItemClicked(listView, position, ctx);
    }

    public void onItemSelectedEnter(View listView, int position, Object ctx) {
        UserActionTracker.getInstance().recordItemSelected(listView, position, ctx);
    }

    public void onOptionsItemSelectedEnter(Object item, Object ctx) {
        UserActionTracker.getInstance().recordOptionsItemSelected(item, ctx);
    }

    public void onMenuItemClickEnter(Object item, Object ctx) {
        UserActionTracker.getInstance().recordMenuItemClick(item, ctx);
    }

    public void onPageSelectedEnter(int position, Object ctx) {
        UserActionTracker.getInstance().recordPageSelected(position, ctx);
    }

}
