/*
 * Wraps Android AlertDialog and ProgressDialog construction behind callback interfaces so callers
 * pass titles, messages and button labels and get notified of clicks. Instance methods share one
 * AlertDialog.Builder created in the constructor, so every builder-based dialog from the same
 * instance draws on the same accumulated title, icon and button settings. Each dialog is shown as
 * soon as it is built. The static showDialog overloads and progressDialogNoProgressBar build their
 * own dialogs and need no instance. dismissDialog() only works after ThreeMyDialog has stored its
 * dialog in dl.
 */
package com.lanvevia.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.lanvevia.R;

public class DialogUtils {
    /**
     * Created once per instance and reused by every builder-based method, so a title or button set
     * by an earlier call stays on it unless a later call overwrites it.
     */
    private AlertDialog.Builder builder;
    private Activity context;
    private boolean isloadIcon;
    /**
     * Holds only the dialog built by ThreeMyDialog; dismissDialog() with no argument reads it, so
     * calling that first hits a null reference.
     */
    AlertDialog dl;

    public DialogUtils(Activity context) {    //默认不加载图标
        builder = new AlertDialog.Builder(context);
        this.context = context;
    }

    /**
     * When isload is true, the builder-based dialogs and progressDialog show the application's
     * icon.
     */
    public DialogUtils(Activity context, boolean isload) {
        builder = new AlertDialog.Builder(context);
        this.context = context;
        this.isloadIcon = isload;
    }

    /**
     * 只有一个按钮
     *
     * @param title
     * @param msg
     * @param callBack
     */
    public void singleDialog(String title, String msg, ButtomCallBack callBack) {
        // Left and middle are null, so only the positive button with the fixed label is added.
        ThreeDialog(title, msg, null, null, "确定", callBack);

    }

    /**
     * 两个按钮
     *
     * @param title
     * @param msg
     * @param left     左边的按钮
     * @param right    右边的按钮
     * @param callBack
     */
    public void twoDialog(String title, String msg, String left, String right, ButtomCallBack callBack) {
        // The right label becomes the positive button and the left one the negative button; no
        // neutral button is set.
        ThreeDialog(title, msg, left, null, right, callBack);
    }

    /**
     * 三个按钮
     *
     * @param title
     * @param msg
     * @param left     左边的按钮
     * @param min      中间的按钮
     * @param right    右边的按钮
     * @param callBack
     */
    public void ThreeDialog(String title, String msg, String left, String min, String right, ButtomCallBack callBack) {
        // Empty or null title and message are skipped, which leaves any value set on the shared
        // builder by an earlier call in place.
        if (!TextUtils.isEmpty(title)) {//设置标题
            builder.setTitle(title);
        }
        if (!TextUtils.isEmpty(msg)) {//设置消息内容
            builder.setMessage(msg);
        }
        if (isloadIcon) { //可加载图标
            loadIcon(builder);
        }
        // Left maps to the negative button, middle to the neutral one and right to the positive
        // one, so on-screen order follows the platform's placement of those roles.
        if (!TextUtils.isEmpty(left)) {
            builder.setNegativeButton(left, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    callBack.left();
                }
            });
        }
        if (!TextUtils.isEmpty(min)) {
            builder.setNeutralButton(min, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    callBack.min();
                }
            });
        }
        // The dialog is created and shown only in this branch, so with an empty right no dialog
        // appears even if left or middle were given.
        if (!TextUtils.isEmpty(right)) { //右边文字不能为null  总的必须要传入一个
            builder.setPositiveButton(right, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    callBack.right();
                }
            }).create().show();
        } else {
            new RuntimeException("必须要传入right,right 不能为null");
        }
    }

    /**
     * 自定义dialog布局
     *
     * @param title
     * @param msg
     * @param left
     * @param min
     * @param right
     * @param callBack
     */
    public void ThreeMyDialog(String title, String msg, String left, String min, String right, ButtomCallBack callBack) {
        // Uses a custom layout in place of the builder's own buttons; these view clicks only call
        // back and do not close the dialog, so callers close it with dismissDialog().
        View view = View.inflate(context, R.layout.my_dialog, null);
        TextView tv_title = (TextView) view.findViewById(R.id.tv_title);
        TextView tv_left = (TextView) view.findViewById(R.id.tv_left);
        View v1 = view.findViewById(R.id.v1);
        TextView tv_min = (TextView) view.findViewById(R.id.tv_min);
        View v2 = view.findViewById(R.id.v2);
        TextView tv_right = (TextView) view.findViewById(R.id.tv_right);
        tv_title.setText(title);
        // An empty middle label hides both the middle text and v1; an empty left label below hides
        // the left text and v2.
        if (TextUtils.isEmpty(min)) {
            tv_min.setVisibility(View.GONE);
            v1.setVisibility(View.GONE);
        } else {
            tv_min.setText(min);
            tv_min.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callBack.min();
                }
            });
        }
        if (TextUtils.isEmpty(left)) {
            tv_left.setVisibility(View.GONE);
            v2.setVisibility(View.GONE);
        } else {
            tv_left.setText(left);
            tv_left.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callBack.left();
                }
            });
        }
        // The right text is always shown and wired, even when right is null or empty.
        tv_right.setText(right);
        tv_right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callBack.right();
            }
        });
       // The result is kept in dl so the no-argument dismissDialog() can close this dialog later.
       dl = builder.create();
       // Zero spacing on all four sides lets the inflated layout fill the dialog without extra
       // padding.
       dl.setView(view, 0, 0, 0, 0);
       dl.setCanceledOnTouchOutside(true);
       dl.show();
    }


    /**
     * 单项选择Dialog
     *
     * @param title
     * @param str
     * @param callBack
     */
    public void singleSelectDialog(String title, String[] str, final SingleDialogCallBack callBack) {
        builder.setTitle(title);
        if (isloadIcon) {
            loadIcon(builder);
        }
        // which is the zero-based index into str, so tapping the third entry passes 2 to the
        // callback; tapping an item also closes the list dialog.
        builder.setItems(str, new DialogInterface.OnClickListener() {//点击事件
            @Override
            public void onClick(DialogInterface dialog, int which) {
                callBack.selectCallBack(which);
            }
        });
        builder.create().show();

    }

    /**
     * @param title    标题
     * @param msg       消息
     * @param maxPro   最大进度值
     * @param left        左边的按钮
     * @param right  右边的按钮
     * @param callback 所有的点击事件回调
     * @return 最后返回一个dialog的引用   dismiss的时候可以 使用
     */
    public Dialog progressDialog(String title, String msg, final int maxPro, String left, String right, final ProgressCallBack callback) {
        // A new ProgressDialog is built here instead of using the shared builder, so settings on
        // that builder do not carry over.
        final ProgressDialog mProgressDialog = new ProgressDialog(context);
        if (isloadIcon) {
            mProgressDialog.setIcon(context.getApplicationInfo().icon);
        }
        if (!TextUtils.isEmpty(title)) {
            mProgressDialog.setTitle(title);
        }
        // The bar runs from 0 to maxPro; the worker thread below advances it one step at a time up
        // to this value.
        mProgressDialog.setMax(maxPro);
        if (!TextUtils.isEmpty(msg)) {
            mProgressDialog.setMessage(msg);
        }
        if (maxPro <= 0) {
            new RuntimeException("必须设置最大进度!并且必须大于0");
        }
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);//设置样式为条形进度条
        mProgressDialog.setButton(left, new DialogInterface.OnClickListener() {//左边按钮
            public void onClick(DialogInterface dialog, int which) {
                callback.left();
            }
        });
        // setButton and setButton2 each attach their label and listener to a separate button slot
        // of the ProgressDialog.
        mProgressDialog.setButton2(right, new DialogInterface.OnClickListener() {//右边按钮
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                callback.right();
            }
        });
        mProgressDialog.show();//展示对话框
        // A background thread advances the bar one step every 500 ms, then dismisses the dialog:
        // with maxPro 10 it sets 0 through 10, eleven steps, and closes after about 5.5 seconds.
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i <= maxPro; i++) {
                    try {
                        Thread.sleep(500); //模拟一个耗时操作
                        mProgressDialog.setProgress(i);
                    } catch (InterruptedException e) {
                        // An interrupt only prints the trace; the loop goes on to the next step,
                        // so interrupting does not stop the countdown.
                        e.printStackTrace();
                    }
                }
                mProgressDialog.dismiss();
            }
        }).start();


        // The returned reference can be passed to dismissDialog(Dialog) to close the dialog before
        // the thread finishes.
        return mProgressDialog;
    }

    /**
     * 只有一个环形等待图标的等待图
     */

    public static Dialog progressDialogNoProgressBar(Context context, String title, String msg, boolean Cancelable) {

        // Indeterminate mode shows a spinning indicator with no progress value, so no maximum is
        // needed.
        ProgressDialog mProgressDialog = new ProgressDialog(context);
        if (!TextUtils.isEmpty(title)) {
            mProgressDialog.setTitle(title);
        }

        if (!TextUtils.isEmpty(msg)) {
            mProgressDialog.setMessage(msg);
        }
        mProgressDialog.setIndeterminate(true);//设置是否模糊

        // Passing true makes the dialog ignore the back key; passing false lets the back key
        // cancel it.
        mProgressDialog.setCancelable(Cancelable ? false : true);//设置是否按返回键取消
        mProgressDialog.show();

        return mProgressDialog;
    }

    /**
     * @param title     标题
     * @param items     可以选择的内容
     * @param callback  按钮回调
     */
    public void moreSelectDialog(String title, final String[] items, final boolean[] checks, final MoreSelectCallBack callback) {
        if (isloadIcon) { //加载图标
            loadIcon(builder);
        }
        if (!TextUtils.isEmpty(title)) {
            builder.setTitle(title);
        }
        // checks gives the initial ticks and is updated in place on every toggle, so it must be as
        // long as items and the caller's array reflects the choices.
        builder.setMultiChoiceItems(items, checks, new DialogInterface.OnMultiChoiceClickListener() {
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                //多选了之后的回调
                checks[which] = isChecked;
            }
        });

        builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Passes the same array that was mutated above, so index i is true when items[i]
                // ended up ticked.
                callback.right(checks);
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                callback.left();
            }
        });
        builder.create().show();
    }


    /**
     * 加载图标
     */
    public void loadIcon(AlertDialog.Builder builder) {
        // Uses the application icon declared for the app rather than an icon chosen per dialog.
        builder.setIcon(context.getApplicationInfo().icon);
    }


    /**
     * 点击按钮关闭对话框
     *
     * @param mDialog
     */
    public void dismissDialog(Dialog mDialog) {

        // Null and hidden dialogs are ignored, so this is safe to call more than once on the same
        // dialog.
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();

        }
    }
    public void dismissDialog() {
      dl.dismiss();
    }

    /**
     * 一个按钮的对话框
     */
    public static Dialog showDialog(Context context, String title, String msg, String okText, DialogListener listener) {
        // Null cancelText means the two-button overload adds no negative button, leaving only the
        // confirm button.
        return showDialog(context, title, msg, null, okText, listener);
    }

    /**
     * 两个按钮的对话框:取消 cancelText → onCancel,确定 okText → onConfirm,
     * 按返回键或点外面关闭 → onDismiss;listener 可为 null
     */
    public static Dialog showDialog(Context context, String title, String msg, String cancelText, String okText, final DialogListener listener) {
        // A fresh builder per call, so this static path shares no state with instance dialogs.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        if (!TextUtils.isEmpty(title)) {
            builder.setTitle(title);
        }
        if (!TextUtils.isEmpty(msg)) {
            builder.setMessage(msg);
        }
        builder.setPositiveButton(okText, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (listener != null) listener.onConfirm();
            }
        });
        // The negative button is added only for a non-empty cancelText; an empty one gives a
        // single-button dialog.
        if (!TextUtils.isEmpty(cancelText)) {
            builder.setNegativeButton(cancelText, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if (listener != null) listener.onCancel();
                }
            });
        }
        // Cancel fires on the back key or a touch outside, not on button clicks, so onDismiss
        // never runs together with onConfirm or onCancel for the same close.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                if (listener != null) listener.onDismiss();
            }
        });
        // builder.show() both creates and displays the dialog; the returned Dialog lets the caller
        // close it later.
        return builder.show();
    }

    /**
     * showDialog 的按钮回调
     */
    public interface DialogListener {
        void onConfirm();

        void onCancel();

        void onDismiss();
    }

    /**
     * 多选回调
     */
    public interface MoreSelectCallBack {
        void left();

        /**
         * Receives the array passed to moreSelectDialog after in-place updates, not a copy.
         */
        void right(boolean[] checks);
    }

    /**
     * 只有两个按钮的回调
     */
    public interface ProgressCallBack {
        void left();

        void right();
    }

    /**
     * 点击回调
     */
    public interface SingleDialogCallBack {
        /**
         * which is the zero-based index of the tapped item in the array given to
         * singleSelectDialog.
         */
        void selectCallBack(int which);
    }

    /**
     * 可以添加三个按钮 添加三个点击回调
     */
    public interface ButtomCallBack {
        void left();

        void min();

        void right();
    }
}
