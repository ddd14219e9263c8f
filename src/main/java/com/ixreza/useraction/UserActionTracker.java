/*
 * Turns UI interactions into ActionEvents kept in a bounded concurrent queue: clicks, list item
 * clicks and selections, menu and options item selections, page changes and named actions. Each
 * public record method goes through reportUserAction, which returns early unless data collection
 * and crash tracing are both enabled. It then derives a title, an action name, a tag, a view id
 * and the time since the activity started. Titles come from the view's content description or
 * text, then from its direct children, then from its resource name or hex id. dumpEvents joins the
 * queue into one string, and clearEvents empties it.
 */
package com.ixreza.useraction;

import android.content.Context;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixreza.activity.ActivityTracer;
import com.ixreza.agent.android.util.ApmDataSender;
import com.ixreza.agent.android.util.CommonUtils;
import com.ixreza.config.AgentConfig;
import com.ixreza.log.Log2;
import com.ixreza.log.Logger;
import agent.internal.useraction.ActionEvent;
import agent.internal.useraction.ActionEventBuilder;
import agent.internal.useraction.UserActionTrackerHolder;

import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public final class UserActionTracker {
    public String          lastAction   = null;
    // 日志工具
    public Logger          logger       = null;
    // 事件存储队列
    public Queue<ActionEvent> events       = null;
    /**
     * Cache the method to reduce the number of approach
     */
    public Method titleMethod = null;

    private static final String ACTION_ID_INITIATE = "Initiate ";
    private static final String ACTION_TRIGGER_ON = "on";
    private static final String ACTION_HEX = "0x";
    /**
     * Marks the start of the string built by dumpEvents.
     */
    private static final String ACTION_TAG_PREFIXTITLE = "@";

    public UserActionTracker(byte unused) {
        this();
    }

    public UserActionTracker() {
        logger = Log2.getLogger();
        events = new ConcurrentLinkedQueue<ActionEvent>();
    }

    public static UserActionTracker getInstance() {
        return UserActionTrackerHolder.getInstance();
    }

    /**
     * 向事件队列中添加一个新的事件
     *
     * @param event
     */
    private synchronized void addEvent(final ActionEvent event) {
        if (event == null) return;
        // Evicts the oldest event only when the size already exceeds the configured maximum, so
        // the queue settles at max plus one. With max 10, the eleventh event is added without
        // eviction, and the twelfth evicts the first. Being synchronized keeps the size check, the
        // poll and the offer together for concurrent reporters.
        if (events.size() > AgentConfig.getInstance().getMaxSessionCount()) events
                .poll();
        events.offer(event);
    }

    /**
     * 清空队列中的所有事件
     */
    public final void clearEvents() {
        // Polls one event at a time, so events offered by other threads during the loop may be
        // removed too.
        while (!events.isEmpty())
            events.poll();
    }

    /**
     * 枚举所有事件，并将事件转换成String类型返回
     *
     * @return 事件String
     */
    public final String dumpEvents() {
        // Returns null, not an empty string, when the queue is empty. Otherwise "@" precedes the
        // first event and CommonUtils.separator joins the rest, giving "@A", then the separator,
        // then "B". The queue's iterator is weakly consistent, so events added during the walk may
        // or may not appear.
        String dump = null;
        Iterator<ActionEvent> it = events.iterator();
        while (it.hasNext()) {
            ActionEvent event = it.next();

            if (dump == null) {
                dump = ACTION_TAG_PREFIXTITLE + event.toString();
            } else {
                dump += CommonUtils.separator + event.toString();
            }
        }
        return dump;
    }

    /**
     * 获取View中的文本信息
     *
     * @param view
     *            控件
     * @return 此控件的文本信息
     */
    private String describeView(View view) {

        // Content description wins over TextView text. Both are cut to 50 characters, and empty
        // text counts as missing.
        if (view == null) return null;

        String actionTitle = null;
        // 检测控件中是否包含ContentDescription信息
        final CharSequence contentDescription = view.getContentDescription();
        actionTitle = truncateText(contentDescription);

        if (actionTitle == null && view instanceof TextView) {
            final TextView tv = (TextView) view;
            final CharSequence text = tv.getText();
            actionTitle = truncateText(text);
        }
        return actionTitle;
    }

    /**
     * 对文本进行裁减，如果长度超过50，就直接截取前50个字符
     *
     * @param text
     * @return
     */
    public static String truncateText(CharSequence text) {
        String result = null;
        // Null or empty text gives null; a 60-character text returns its first 50 characters.
        if (text != null && text.length() > 0) {
            String value = text.toString();
            if (value.length() > 50) value = value.substring(0, 50);
            return value;
        }
        return result;
    }

    /**
     * 获取View的资源名称，找不到时返回十六进制的id
     */
    public static String getViewResourceName(View view, Context context) {
        if (view == null) return null;
        try {
            int viewId = view.getId();
            String resourceName = null;
            // With a context, an id that has no resource makes getResourceEntryName throw, and the
            // catch then returns null rather than the hex form. The hex fallback is only reached
            // when there is no context or the name is empty; for example, id 0x7f0a0012 gives
            // "0x7f0a0012".
            if (context != null) {
                resourceName = context.getResources().getResourceEntryName(
                        viewId);
            }
            if (!TextUtils.isEmpty(resourceName)) return resourceName;
            else {
                String idStr = Integer.toHexString(viewId);
                if (!TextUtils.isEmpty(idStr)) return ACTION_HEX + idStr;
            }
        } catch (Exception e) {}
        return null;
    }

    /**
     * View控件的创建
     *
     * @param itemObj
     *            MenuItem对象
     * @param context
     *            获取View信息时用到的Context
     * @return 创建的View控件
     */
    private View createTitleView(final Object itemObj, Context context) {

        // The returned View is blank and only carries the title as its content description, so
        // describeView can read it later.
        if (itemObj == null || context == null) return null;

        String itemTitle = null;

        try {
            // A MenuItem's title comes from toString; other objects need a public getTitle method.
            if (itemObj instanceof MenuItem) {
                itemTitle = itemObj.toString();
            } else {
                try {
                    // Kept in titleMethod for later calls, and looked up again for an object
                    // whose class the kept method does not belong to.
                    if (titleMethod == null || !titleMethod.getDeclaringClass().isInstance(itemObj)) titleMethod = itemObj.getClass()
                            .getMethod("getTitle");
                    if (titleMethod != null) {
                        // A getTitle result that is not a CharSequence fails the cast. The inner
                        // catch then leaves itemTitle null, and the method returns null.
                        final CharSequence charSequence = (CharSequence) titleMethod
                                .invoke(itemObj);
                        if (charSequence != null) itemTitle = charSequence
                                .toString();
                    }

                } catch (Exception e2) {}
            }
            // 如果itemTitle为null，也就是说没找到MenuItem或没找到有getTitle方法的类，直接退出
            if (itemTitle == null) return null;
            final View titleView = new View(context);
            titleView.setContentDescription(itemTitle);
            return titleView;
        } catch (Exception e) {}
        return null;
    }

    /**
     * 记录用户的操作
     *
     * @param view
     *            用户操作View引发的View
     * @param actionName
     *            用户操作名称
     * @param actionType
     *            用户操作类型
     */
    private void reportUserAction(View view, String actionName, String actionType) {
        try {

            // 如果无效或未表明使用用户行为追踪,则不记录用户操作信息
            boolean enabled = AgentConfig.getInstance().getDataCollectEnabled() &&
                    AgentConfig.getInstance().getCrashTraceEnabled();
            if (!enabled)
                return;

            // 记录该行为在Activity中的相对位置(单位是微秒)
            long duration = AgentConfig.getUptimeMicros()
                    - ActivityTracer.getStartTime(); // microseconds

            if (duration <= 0)
                duration = 2 * 1000 * 1000;

            // 指定事件的标签和以参数形式传递进来的类型
            String itemTitle = null;
            String itemName = actionName;
            String itemTag = null;
            String viewId = null;
            // 如果没有直接给出用户行为名称，则根据View生成
            if (actionName == null) {
                if (view != null) {
                    itemTitle = describeView(view);// 获取用户操作事件的标签
                    if (itemTitle == null && view instanceof ViewGroup) {
                        final ViewGroup group = (ViewGroup) view;
                        // Looks at direct children only, and the first child that yields a title
                        // wins.
                        for (int i = 0; i < group.getChildCount(); i++) {
                            final View child = group.getChildAt(i);
                            itemTitle = describeView(child);
                            if (itemTitle != null)
                                break;
                        }
                    }
                    if (itemTitle == null) {
                        String resourceName = getViewResourceName(view,
                                ApmDataSender.getContext());
                        if (resourceName == null) {
                            // For example "Touch on Button" when no resource name is found, or
                            // "Resource Id: submit" when one is.
                            itemTitle = "Touch on "
                                    + view.getClass().getSimpleName();
                        } else {
                            itemTitle = "Resource Id: " + resourceName;
                        }
                    }
                } else {
                    // Without a view, a page change becomes title "Initiate PageSelected" with
                    // action "onPageSelected".
                    itemTitle = ACTION_ID_INITIATE + actionType;
                }
                itemName = ACTION_TRIGGER_ON + actionType;
                // A view with id -1 yields "0xffffffff", because toHexString prints the unsigned
                // form.
                viewId = (view == null) ? null : ACTION_HEX
                        + Integer.toHexString(view.getId());

                // 获取用户操作事件的标签信息
                if (view != null && view.getTag() != null) itemTag = view
                        .getTag().toString();
            }

            // 创建事件对象
            final ActionEventBuilder builder = new ActionEventBuilder();
            builder.setTitle(itemTitle);
            builder.setAction(itemName);
            builder.setTag(itemTag);
            builder.setViewId(viewId);
            builder.setDuration(duration);

            addEvent(builder.build());

        } catch (Exception e) {
            // Any failure is logged and no event is added; nothing is thrown to the caller.
            logger.exception("onUserAction methoh occur an error", e);
            logger.error(e.toString());
        }
    }

    /**
     * 记录通用行为名字
     * @param actionName
     */
    public final void recordAction(final String actionName) {
        // Passes a null action type, which is not read because a name is given.
        reportUserAction(null, actionName, null);
    }

    /**
     * 当一个View 点击时记录此次操作
     *
     * @param view
     *            被点击的View
     */
    public final void recordClicked(final View view, final Object actionName) {
        reportEvent(view, 0, actionName, "Clicked");
    }

    /**
     * 当一个列表项被点击时记录此次操作
     *
     * @param view
     *            被点击的View
     */
    public final void recordItemClicked(final View view, final int position,
                                        final Object actionName) {
        reportEvent(view, position, actionName, "ItemClicked");
    }

    public final void recordItemSelected(final View view, final int position,final Object actionName) {
            reportEvent(view, position, actionName, "ItemSelected");
        }

    /**
     * 记录Activity点击事件
     *
     * @param menuId
     * @param menuItem
     */
    public final void recordOptionsItemSelected(final Object menuId,
                                                final Object menuItem) {
        final View view = createTitleView(menuId, ApmDataSender.getContext());
        // If no title is found, createTitleView returns null, and the event falls back to
        // "Initiate OptionsItemSelected".
        reportEvent(view, -1, menuItem, "OptionsItemSelected");

    }

    /**
     * 记录菜单点击事件
     *
     * @param title
     * @param method
     */
    public final void recordMenuItemClick(final Object title, final Object method) {
        final View view = createTitleView(title, ApmDataSender.getContext());
        // Same flow as recordOptionsItemSelected, giving "Initiate MenuItemClick" when the title
        // object yields no title.
        reportEvent(view, -1, method, "MenuItemClick");
    }

    /**
     * 记录页面翻动事件
     * @param position 位置
     * @param itemObj 对象
     */
    public final void recordPageSelected(final int position, final Object itemObj) {
        reportEvent(null, position, itemObj, "PageSelected");
    }

    /**
     * 上报控件事件
     */
    private void reportEvent(final View view, final int position, final Object actionName, String actionType){
        // Calls reportUserAction with a null name, so the action is always "on" plus actionType,
        // for example "onClicked", and the title comes from the view or the type.
        reportUserAction(view, null, actionType);
    }

}
