package com.dravolor.widget;

import android.graphics.Bitmap;

import java.io.Serializable;

/**
 * Global interface for widgets.
 */

public interface Widget {

    /**
     * Supported layout flags.
     */
    static final int O_LAYOUT_1Q = 0x01;
    /**
     * Bit flags, combined with | in getSupportedLayouts. For example 1Q | 2QH | 4Q = 0x0B.
     */
    static final int O_LAYOUT_2QH = 0x02;
    static final int O_LAYOUT_2QV = 0x04;
    static final int O_LAYOUT_4Q = 0x08;

    /**
     * Returns identifier of the widget, or {@code null} if the instance hasn't
     * ever been applied.
     */

    Long getId();

    /**
     * Returns UID of the owner or {@code null} if the widget hasn't ever been
     * applied.
     */

    Integer getOwnerUid();

    /**
     * Returns unique name of the widget.
     */

    String getName();

    /**
     * Returns name of the data source.
     */

    String getDatasourceName();

    /**
     * Returns human-readable description of the widget.
     */

    String getDescription();

    /**
     * Returns filter mask of supported layouts (any combination of
     * O_LAYOUT_* constants).
     */

    Integer getSupportedLayouts();

    /**
     * Indicates whether the widget is supported on the current device.
     * 
     * @return {@code true} if the widget is fully supported, {@code false}
     *         otherwise.
     */

    Boolean isSupported();

    /**
     * Indicates whether the widget is configurable. Serves as a hint if the
     * framework should display Settings menu.
     * 
     * @return {@code true} if the widget is configurable, {@code false}
     *         otherwise.
     */

    Boolean isConfigurable();

    /**
     * Indicates whether the Settings activity should pop up when the widget
     * instance is applied the first time: {@code true} if so, {@code false}
     * if that behavior isn't desired.
     */

    Boolean configureOnInstantiation();

    /**
     * Returns default update interval of the widget.
     */

    Long defaultUpdateInterval();

    /**
     * Returns default settings of the widget.
     */

    Serializable defaultSettings();

    /**
     * Returns default icon of the widget.
     */

    Bitmap getIcon();

    /**
     * Returns selection icon of the widget (1Q layout).
     */

    Bitmap getSelectionIcon1Q();

    /**
     * Returns icon of the widget (2Q horizontal layout).
     */

    Bitmap getSelectionIcon2QH();

    /**
     * Returns icon of the widget (2Q vertical layout).
     */

    Bitmap getSelectionIcon2QV();

    /**
     * Returns selection icon of the widget (4Q layout).
     */

    Bitmap getSelectionIcon4Q();

    /**
     * Instance of the widget.
     */

    public static interface Instance {

        /**
         * Plain indexes, not flags: O_LAYOUT_x == 1 << LAYOUT_x. For example LAYOUT_2QV is 2,
         * while O_LAYOUT_2QV is 1 << 2 = 0x04. Instance does not extend Widget, though
         * AbstractWidgetInstance implements both.
         */
        static final int LAYOUT_1Q = 0;
        static final int LAYOUT_2QH = 1;
        static final int LAYOUT_2QV = 2;
        static final int LAYOUT_4Q = 3;

        /**
         * Quadrant indexes 0 to 3, top row first, left before right.
         */
        static final int POSITION_TOP_LEFT = 0;
        static final int POSITION_TOP_RIGHT = 1;
        static final int POSITION_BOTTOM_LEFT = 2;
        static final int POSITION_BOTTOM_RIGHT = 3;

        /**
         * Returns identifier of the instance, or {@code null} if the instance
         * hasn't ever been applied.
         */

        Long getId();

        /**
         * Returns UID of the owner or {@code null} if the instance hasn't ever
         * been applied.
         */

        Integer getOwnerUid();

        /**
         * Returns identifier of the parent widget, or {@code null} if the
         * instance hasn't ever been applied.
         */

        Long getWidgetId();

        /**
         * Returns number of the page the instance is on.
         */

        Integer getPage();

        /**
         * Returns logical position of the instance.
         */

        Integer getPosition();

        /**
         * Return layout of the instance.
         */

        Integer getLayout();

        /**
         * Indicates whether the instance should be drawn as white on black (if
         * {@code isInverted()} returns {@code true}) or as black on white (if
         * {@code isInverted()} returns {@code false}).
         */

        Boolean isInverted();

        /**
         * Returns settings of the instance.
         */

        Serializable getSettings();

        /**
         * Returns update interval of the instance, or {@code null} if the
         * instance hasn't ever been applied.
         */

        Long updateInterval();

        /**
         * Returns timestamp of last update of the instance.
         */

        Long getLastUpdate();

        /**
         * Returns timestamp of next planned update of the instance.
         */

        Long getNextUpdate();

        /**
         * Returns bitmap of the instance or {@code null} if it hasn't ever been
         * applied.
         */

        Bitmap getBitmap();
    }
}
