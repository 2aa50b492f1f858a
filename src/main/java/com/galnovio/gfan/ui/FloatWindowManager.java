/*
 * Shows and removes the app's floating windows (recommend, small, big and speed-up) through one
 * shared WindowManager. Each view and its LayoutParams live in static fields, so the create
 * methods never add a second copy of a window that is already shown. Each create method builds its
 * view only while the matching field is null, and builds the params only the first time, so later
 * calls reuse the earlier size and position settings. removeRecommandWindow hands over to the
 * small window, and createSmallWindow does nothing while the recommend window exists. The class
 * also reports memory use as a percentage and hit-tests touches against the logo area of the big
 * window.
 */
package com.galnovio.gfan.ui;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.PixelFormat;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;

import com.galnovio.gfan.ui.widget.FloatWindowBigView;
import com.galnovio.gfan.ui.widget.FloatWindowRecommandView;
import com.galnovio.gfan.ui.widget.FloatWindowSmallView;
import com.galnovio.gfan.ui.widget.FloatWindowSpeedView;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

public class FloatWindowManager {
    private static WindowManager mWindowManager;
    private static ActivityManager mActivityManager;
    private static FloatWindowRecommandView recommandWindow;
    private static FloatWindowSmallView smallWindow;
    private static FloatWindowBigView bigWindow;

    private static WindowManager.LayoutParams recommandWindowParams;
    private static WindowManager.LayoutParams smallWindowParams;
    private static WindowManager.LayoutParams bigWindowParams;
    private static WindowManager.LayoutParams speedWindowParams;
    private static FloatWindowSpeedView speedUpWindow;

    /**
     * Sizes in dp, turned into pixels with dp2px; they are used to place the big window and to
     * build the logo hit box.
     */
    private static int MDIPWIDTH = 176;
    private static int MDIPHEIGHT = 243;
    private static int LOGOWIDTH = 60;


    /**
     * Opens the big window beside the touch point only while none is shown. Its top is set so that
     * y lies 243 / 2 = 121 dp below it (integer division). It snaps to the left edge when x is in
     * the left half of the screen, and otherwise to the right edge, so that its 176 dp width ends
     * at the screen edge.
     */
    public static void createBigWindow(Context context, float x, float y) {
        WindowManager windowManager = getWindowManager(context);
        int screenWidth = windowManager.getDefaultDisplay().getWidth();
        int screenHeight = windowManager.getDefaultDisplay().getHeight();
        if (bigWindow == null) {
            bigWindow = new FloatWindowBigView(context);
            if (bigWindowParams == null) {
                bigWindowParams = new LayoutParams();
                bigWindowParams.type = LayoutParams.TYPE_PHONE;
                bigWindowParams.format = PixelFormat.RGBA_8888;
                bigWindowParams.gravity = Gravity.LEFT | Gravity.TOP;
                bigWindowParams.width = FloatWindowBigView.viewWidth;
                bigWindowParams.height = FloatWindowBigView.viewHeight;
            }
            // Example at density 2: dp2px(121) = 242, so a touch at y = 800 gives a window top of
            // 558.
            bigWindowParams.y = (int) (y - dp2px(context, MDIPHEIGHT / 2));

            if (x < screenWidth / 2) {
                bigWindowParams.x = 0;
            } else {
                // Example: a screen 1080 wide at density 2 gives 1080 - 352 = 728.
                bigWindowParams.x = screenWidth - dp2px(context, MDIPWIDTH);
            }

            // The side flag uses the same half-screen test as x above, so the view's side always
            // agrees with where it was placed.
            bigWindow.setFloatPosition(x < screenWidth / 2);
            windowManager.addView(bigWindow, bigWindowParams);
        }
    }

    /**
     * Adds the recommend window once, full screen and centered. Width and height are read from the
     * display only when the params are first built, so later calls reuse that first size.
     */
    public static void createRecommandWindow(Context context) {
        WindowManager windowManager = getWindowManager(context);
        int screenWidth = windowManager.getDefaultDisplay().getWidth();
        int screenHeight = windowManager.getDefaultDisplay().getHeight();
        if (recommandWindow == null) {
            recommandWindow = new FloatWindowRecommandView(context);
            if (recommandWindowParams == null) {
                recommandWindowParams = new LayoutParams();
                recommandWindowParams.x = 0;
                recommandWindowParams.y = 0;
                recommandWindowParams.type = LayoutParams.TYPE_PHONE;
                recommandWindowParams.format = PixelFormat.RGBA_8888;
                recommandWindowParams.gravity = Gravity.CENTER;
                recommandWindowParams.width = screenWidth;
                recommandWindowParams.height = screenHeight;
            }
            windowManager.addView(recommandWindow, recommandWindowParams);
        }
    }

    /**
     * Returns at once while the recommend window is shown, so the small window never appears
     * alongside it. On first use the params start at x = screenWidth and two thirds down the
     * screen, e.g. 1920 / 3 * 2 = 1280 with integer math.
     */
    public static void createSmallWindow(Context context) {
        if (recommandWindow != null) {
            return;
        }
        WindowManager windowManager = getWindowManager(context);
        int screenWidth = windowManager.getDefaultDisplay().getWidth();
        int screenHeight = windowManager.getDefaultDisplay().getHeight();
        if (smallWindow == null) {
            smallWindow = new FloatWindowSmallView(context);
            if (smallWindowParams == null) {
                smallWindowParams = new LayoutParams();
                smallWindowParams.type = LayoutParams.TYPE_PHONE;
                smallWindowParams.format = PixelFormat.RGBA_8888;
                // Not touch modal and not focusable, so touches outside the small window go to the
                // windows behind it and it takes no key input.
                smallWindowParams.flags = LayoutParams.FLAG_NOT_TOUCH_MODAL
                        | LayoutParams.FLAG_NOT_FOCUSABLE;
                smallWindowParams.gravity = Gravity.LEFT | Gravity.TOP;
                smallWindowParams.width = FloatWindowSmallView.viewWidth;
                smallWindowParams.height = FloatWindowSmallView.viewHeight;
                smallWindowParams.x = screenWidth;
                smallWindowParams.y = screenHeight / 3 * 2;
            }
            // The view receives the same params object that is added to the window manager, so any
            // change it makes to x is what updateIcon reads below.
            smallWindow.setParams(smallWindowParams);
            windowManager.addView(smallWindow, smallWindowParams);
        }
        // Runs on every call, even when the window already exists, so the icon follows the current
        // x.
        smallWindow.updateIcon(smallWindowParams.x);
    }

    /**
     * Adds the speed-up window once, at a fixed 30, 30 pixel offset from the top left, with the
     * same pass-through flags as the small window.
     */
    public static void createSpeedUpWindow(Context context) {
        WindowManager windowManager = getWindowManager(context);
        if (speedUpWindow == null) {
            speedUpWindow = new FloatWindowSpeedView(context);
            if (speedWindowParams == null) {
                speedWindowParams = new LayoutParams();
                speedWindowParams.type = LayoutParams.TYPE_PHONE;
                speedWindowParams.format = PixelFormat.RGBA_8888;
                speedWindowParams.flags = LayoutParams.FLAG_NOT_TOUCH_MODAL
                        | LayoutParams.FLAG_NOT_FOCUSABLE;
                speedWindowParams.gravity = Gravity.LEFT | Gravity.TOP;
                speedWindowParams.width = FloatWindowSpeedView.viewWidth;
                speedWindowParams.height = FloatWindowSpeedView.viewHeight;
                speedWindowParams.x = 30;
                speedWindowParams.y = 30;
            }
            windowManager.addView(speedUpWindow, speedWindowParams);
        }
    }

    /**
     * 如果WindowManager还未创建，则创建一个新的WindowManager返回。否则返回当前已创建的WindowManager。
     *
     * @return WindowManager的实例，用于控制在屏幕上添加或移除悬浮窗。
     */
    private static WindowManager getWindowManager(Context context) {
        // Caches the service from whichever context calls first; later contexts only read the
        // cached instance.
        if (mWindowManager == null) {
            mWindowManager = (WindowManager) context
                    .getSystemService(Context.WINDOW_SERVICE);
        }
        return mWindowManager;
    }

    private static ActivityManager getActivityManager(Context context) {
        if (mActivityManager == null) {
            mActivityManager = (ActivityManager) context
                    .getSystemService(Context.ACTIVITY_SERVICE);
        }

        return mActivityManager;
    }

    /**
     * Returns the available memory in bytes, as ActivityManager fills it into MemoryInfo.
     */
    private static long getAvailableMemory(Context context) {
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        getActivityManager(context).getMemoryInfo(mi);

            return mi.availMem;
    }

    /**
     * 判断当前是否有悬浮窗显示。
     *
     * @return 当有悬浮窗显示时返回true，没有时返回false。
     */
    public static boolean isWindowShowing() {
        // Only the small and big windows are checked; the recommend and speed-up windows do not
        // count.
        return smallWindow != null || bigWindow != null;
    }

    /**
     * 将推荐窗、小悬浮窗和大悬浮窗从屏幕上移除。
     */
    public static void destroyFloatWindow(Context context) {
        WindowManager windowManager = getWindowManager(context);
        // Each field is nulled after removal, so a later create call builds a fresh view.
        if (recommandWindow != null) {
            windowManager.removeView(recommandWindow);
            recommandWindow.recyle();
            recommandWindow = null;
        }

        if (smallWindow != null) {
            windowManager.removeView(smallWindow);
            smallWindow.recyle();
            smallWindow = null;
        }

        if (bigWindow != null) {
            windowManager.removeView(bigWindow);
            bigWindow = null;
        }
    }


    /**
     * Removes and forgets the big window. Its params are kept, so the next createBigWindow reuses
     * their size and only moves them.
     */
    public static void removeBigWindow(Context context) {
        if (bigWindow != null) {
            WindowManager windowManager = getWindowManager(context);
            windowManager.removeView(bigWindow);
            bigWindow = null;
        }
    }

    /**
     * Drops the recommend window if it is present, then always calls createSmallWindow. The field
     * must be null first, or createSmallWindow would return at once.
     */
    public static void removeRecommandWindow(Context context) {
        if (recommandWindow != null) {
            WindowManager windowManager = getWindowManager(context);
            windowManager.removeView(recommandWindow);
            recommandWindow.recyle();
            recommandWindow = null;
        }
        createSmallWindow(context);
    }

    public static void removeSpeedWindow(Context context){
        if (speedUpWindow != null) {
            speedUpWindow.recyle();
            WindowManager windowManager = getWindowManager(context);
            windowManager.removeView(speedUpWindow);
            speedUpWindow = null;
        }
    }

    public static void removeSmallWindow(Context context) {
        if (smallWindow != null) {
            smallWindow.recyle();
            WindowManager windowManager = getWindowManager(context);
            windowManager.removeView(smallWindow);
            smallWindow = null;
        }
    }

    /**
     * Reads the first line of /proc/meminfo, expected to hold MemTotal in kB, and keeps only its
     * digits. It then compares that total with the available memory converted from bytes to kB.
     * Example: a total of 2000000 kB with 500000 kB available gives (2000000 - 500000) / 2000000 *
     * 100 = 75, returned as "75%".
     */
    public static String getUsedPercentValue(Context context) {
        String dir = "/proc/meminfo";
        try {
            FileReader fr = new FileReader(dir);
            BufferedReader br = new BufferedReader(fr, 2048);
            String memoryLine = br.readLine();
            // The substring starts at the MemTotal label, and replaceAll below strips every
            // non-digit, leaving only the number.
            String subMemoryLine = memoryLine.substring(memoryLine
                    .indexOf("MemTotal:"));
            br.close();
            long totalMemorySize = Integer.parseInt(subMemoryLine.replaceAll(
                    "\\D+", ""));
            long availableSize = getAvailableMemory(context) / 1024;
            // Float division keeps the fraction until the cast truncates it, so 74.9 becomes 74.
            int percent = (int) ((totalMemorySize - availableSize)
                    / (float) totalMemorySize * 100);

            return percent + "%";
        } catch (IOException e) {
            e.printStackTrace();
        }

        // On a read error a fixed label string is returned instead of a percentage.
        return "悬浮窗";
    }

    public static void updateUsedPercent(Context context) {
        if (smallWindow != null) {
        }
    }

    /**
     * Hit-tests x, y against the logo square of the big window and passes the result, with the
     * touch action, to bigWindow.dealMotion; nothing happens when no big window is shown. The
     * square is LOGOWIDTH dp high and centered 121 dp below the window top. It is LOGOWIDTH dp
     * wide and sits at the right end of the 176 dp width when isLeft is true, and at the left end
     * otherwise.
     */
    public static void isInGfanLogo(Context context,float x,float y, int action) {
        if (bigWindow != null) {
            // By operator precedence only the logo height is halved. At density 2 with a window y
            // of 558: top = 558 + 242 - 60 = 740, and bottom = 558 + 242 + 60 = 860.
            int top = bigWindowParams.y + dp2px(context, MDIPHEIGHT / 2) - dp2px(context, LOGOWIDTH)
                    / 2;
            int bottom = bigWindowParams.y + dp2px(context, MDIPHEIGHT / 2) + dp2px(context, LOGOWIDTH)
                    / 2;
            int left = 0, right = 0;
            if (bigWindow.isLeft) {
                left = bigWindowParams.x + dp2px(context, MDIPWIDTH) - dp2px(context, LOGOWIDTH);
                right = bigWindowParams.x + dp2px(context, MDIPWIDTH);
            } else {
                left = bigWindowParams.x;
                right = bigWindowParams.x + dp2px(context, LOGOWIDTH);
            }
            // The comparisons are strict, so a touch exactly on an edge counts as outside.
            if (x > left && x < right && y > top
                    && y < bottom) {
                bigWindow.dealMotion(true,action);
            } else {
                bigWindow.dealMotion(false,action);
            }
        }
    }

    /**
     * Scales dp by the display density and rounds to the nearest pixel by adding 0.5 before
     * truncating. For example, 121 dp at density 1.33 gives 160.93 + 0.5, which truncates to 161.
     */
    public static int dp2px(Context context,float dip){
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return (int) (dip * metrics.density + .5f);
    }
}
