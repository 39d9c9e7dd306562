/*
 * Lets the user either supplement a consult's request text (intent type "1") or raise its fee
 * (type "2"), with the consult passed in as "consultBean". initViews reads the extras, d() shows
 * the section for the mode and sets a starting amount of 50, and a text watcher keeps the fee
 * summary in step with the amount field. Buttons pass through the n() check before g() posts the
 * extra text and finishes, or m() creates an additional-fee order and opens ConsultPayActivity
 * with request code 123. onActivityResult confirms a successful payment and closes the screen. In
 * fee mode f() loads and shows the account balance.
 */
package com.lanvevia.activity.consult;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanvevia.R;
import com.lanvevia.api.ApiUrls;
import com.lanvevia.base.BaseActivity;
import com.lanvevia.bean.json.ConsultBean;
import com.lanvevia.utils.DialogUtils;
import com.lanvevia.utils.HttpCallback;
import com.lanvevia.utils.JsonUtils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

public class MoreContentActivity extends BaseActivity {
    @ViewInject(R.id.iv_back)
    ImageView backView;
    @ViewInject(R.id.btn_addcontent)
    Button addContentButton;
    @ViewInject(R.id.tv_register)
    TextView registerView;
    @ViewInject(R.id.tv_title)
    TextView titleView;
    @ViewInject(R.id.rl_addprice)
    RelativeLayout addPriceLayout;
    @ViewInject(R.id.tv_addprice)
    TextView priceSummaryView;
    @ViewInject(R.id.tv_turntitle)
    TextView hintView;
    @ViewInject(R.id.et_addprice)
    EditText priceInput;
    @ViewInject(R.id.tv_balance)
    TextView balanceView;
    @ViewInject(R.id.btn_addpay)
    Button payButton;
    @ViewInject(R.id.rl_addcontent)
    RelativeLayout addContentLayout;
    @ViewInject(R.id.et_addcontent)
    EditText contentInput;
    /**
     * Launching intent, kept so the "type" extra can be read again in d() and n().
     */
    private Intent intent;
    private ConsultBean consult;
    private ConsultBean additionalConsult;
    /**
     * Scratch value for the plus and minus steps of 10.
     */
    private int priceValue = 0;
    /**
     * Formats with exactly two decimals, for example 150 becomes "150.00". Values below 1 get no
     * leading zero, so 0.5 becomes ".50".
     */
    DecimalFormat priceFormat = new DecimalFormat(".00");
    @Override
    protected void initLayout(Bundle bundle) {
        setContentView(R.layout.consult_morecontent);
    }

    @Override
    protected void initViews() {
        super.initViews();
        intent = getIntent();
        consult = (ConsultBean) intent.getSerializableExtra("consultBean");
        // d() runs before the watcher is attached, so its own setText("50") does not trigger the
        // watcher. That is why d() builds the first summary itself.
        d();
        // Recomputes the summary as total = current fee + entered amount, and payment = entered
        // amount. For a fee of "100" and input "50" it shows 150.00 and 50.00. An empty field
        // leaves the last summary in place. The amount must parse as a double.
        priceInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (!TextUtils.isEmpty(priceInput.getText().toString())) {
                    priceSummaryView.setText(Html.fromHtml("追加后您的酬金为¥" + priceFormat.format(Double.parseDouble(consult.advisory_fee) + Double.parseDouble(priceInput.getText().toString()))
                            + ",您需要支付<font color='#ff8833'>¥" + priceFormat.format(Double.parseDouble(priceInput.getText().toString())) + "</font>"));
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!TextUtils.isEmpty(priceInput.getText().toString())) {
                    priceSummaryView.setText(Html.fromHtml("追加后您的酬金为¥" + priceFormat.format(Double.parseDouble(consult.advisory_fee) + Double.parseDouble(priceInput.getText().toString()))
                            + ",您需要支付<font color='#ff8833'>¥" + priceFormat.format(Double.parseDouble(priceInput.getText().toString())) + "</font>"));
                }
            }
        });

    }

    /**
     * Configures the screen from the consult and the "type" extra. The "type" extra is required
     * whenever a consult is present, because equals is called on it directly. Type "1" shows the
     * content editor prefilled with add_content. Type "2" shows the fee editor and loads the
     * balance.
     */
    private void d() {
        registerView.setText("取消");
        registerView.setVisibility(View.INVISIBLE);
        priceInput.setText("50");
        if (consult != null) {
            priceSummaryView.setText(Html.fromHtml("追加后您的酬金为¥" + priceFormat.format(Double.parseDouble(consult.advisory_fee) + Double.parseDouble(priceInput.getText().toString()))
                    + ",您需要支付<font color='#ff8833'>¥" + priceFormat.format(Double.parseDouble(priceInput.getText().toString())) + "</font>"));
            if (intent.getStringExtra("type").equals("1")) {
                addPriceLayout.setVisibility(View.GONE);
                addContentLayout.setVisibility(View.VISIBLE);
                titleView.setText("补充需求");
                hintView.setText("您可以在这里调整或补充您的需求内容:");
                contentInput.setText(consult.add_content);
            } else if (intent.getStringExtra("type").equals("2")) {
                addContentLayout.setVisibility(View.GONE);
                addPriceLayout.setVisibility(View.VISIBLE);
                titleView.setText("追加金额");
                hintView.setText("当前酬金为¥" + consult.advisory_fee + ",请输入追加金额:");
                f();
            }

        } else {
            app.toast("参数有误");
        }
    }

    @Override
    protected void initData() {

    }

    /**
     * The handled views are listed as raw resource numbers. A case below runs only if its R.id
     * value is among them.
     */
    @Event({2131558724, 2131558730, 2131558667, 2131558676, 2131558673, 2131558674})
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_back:
                // Leaving asks for confirmation first. The negative button only closes the dialog,
                // while the positive one closes it and finishes.
                new AlertDialog.Builder(activity).setMessage("追加金额还未完成,真的放弃吗？")
                        .setNegativeButton("取消", null).setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        finish();
                    }
                }).create().show();
                break;
            case R.id.btn_addcontent:
                if (n())
                    g();
                break;
            // Raises the amount by 10, for example "50" becomes "60". The field must hold an
            // integer string. The setText call then triggers the watcher, which updates the
            // summary.
            case R.id.btn_addprice:
                if (!TextUtils.isEmpty(priceInput.getText().toString())) {
                    priceValue = Integer.parseInt(priceInput.getText().toString()) + 10;
                    priceInput.setText(priceValue + "");
                } else {
                    app.toast("请输入您的追加金额");
                    priceInput.setFocusable(true);
                    priceInput.setFocusableInTouchMode(true);
                    priceInput.requestFocus();
                    priceInput.requestFocusFromTouch();
                }
                break;
            // Lowers the amount by 10 with a floor of 10. "50" becomes "40", while "15" would give
            // 5, so the field is reset to "10" instead.
            case R.id.btn_subprice:
                if (!TextUtils.isEmpty(priceInput.getText().toString())) {
                    priceValue = Integer.parseInt(priceInput.getText().toString()) - 10;
                    if (priceValue < 10) {
                        app.toast("酬金必须大于0");
                        priceInput.setText("10");
                    } else {
                        priceValue = Integer.parseInt(priceInput.getText().toString()) - 10;
                        priceInput.setText(priceValue + "");
                    }

                } else {
                    app.toast("请输入您的追加金额");
                    priceInput.setFocusable(true);
                    priceInput.setFocusableInTouchMode(true);
                    priceInput.requestFocus();
                    priceInput.requestFocusFromTouch();
                }
                break;
            case R.id.btn_addpay:
                if (n())
                    m();
                break;
        }
    }

    /**
     * Posts to the balance endpoint with no parameters, so the mirror list stays empty. It writes
     * the "balance" field into the balance text, which stays unchanged if the response is not a
     * JSON object.
     */
    private void f() {
        RequestParams Params = new RequestParams(ApiUrls.getUrl("Account/userbalance"));
        List<String> list = new ArrayList<String>();
        sendRequest(Params, list, new HttpCallback(activity) {

            @Override
            public void success(String result) {
                JSONObject json = null;
                try {
                    json = new JSONObject(result);
                    balanceView.setText("您的云桥账户余额为¥" + json.optString("balance") + "元");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }


    //补充需求
    private void g() {
        // cid is only added when a consult exists. n() has already returned false for a missing
        // consult, so on the button path it is always present.
        RequestParams Params = new RequestParams(ApiUrls.getUrl("article/additional"));
        List<String> list = new ArrayList<String>();
        if (consult != null) {
            Params.addBodyParameter("cid", consult.cid);
            list.add("cid=" + consult.cid);
        }

        // The same trimmed text goes into the body and into the list of key=value strings passed
        // with the request.
        Params.addBodyParameter("add_content", contentInput.getText().toString().trim());
        list.add("add_content=" + contentInput.getText().toString().trim());

        sendRequest(Params, list, new HttpCallback(activity) {

            @Override
            public void success(String result) {
                app.toast("补充需求成功!");
                finish();
            }
        });
    }

    /**
     * Sends the amount as typed and trimmed, not the two-decimal formatted value shown in the
     * summary.
     */
    private void m() {
        RequestParams Params = new RequestParams(ApiUrls.getUrl("order/order_additional"));
        List<String> list = new ArrayList<String>();
        if (consult != null) {
            Params.addBodyParameter("cid", consult.cid);
            list.add("cid=" + consult.cid);
        }

        Params.addBodyParameter("price", priceInput.getText().toString().trim());
        list.add("price=" + priceInput.getText().toString().trim());

        sendRequest(Params, list, new HttpCallback(activity) {

            @Override
            public void success(String result) {
                // The response is parsed as a consult bean and handed to the payment screen.
                // Request code 123 ties the result back to onActivityResult.
                additionalConsult = JsonUtils.fromJson(result, ConsultBean.class);
                startActivityForResult(new Intent(activity, ConsultPayActivity.class)
                        .putExtra("consultBean", additionalConsult), 123);
            }
        });
    }

    /**
     * Returns false when the consult is missing or when the field for the current mode is empty
     * after trimming. It also moves focus to the empty field so the user can type at once. A type
     * other than "1" or "2" passes unchecked.
     */
    private Boolean n() {
        Boolean valid = true;
        if (consult != null) {
            if (intent.getStringExtra("type").equals("1")) {
                if (TextUtils.isEmpty(contentInput.getText().toString().trim())) {
                    app.toast("请输入需求内容");
                    contentInput.setFocusable(true);
                    contentInput.setFocusableInTouchMode(true);
                    contentInput.requestFocus();
                    contentInput.requestFocusFromTouch();
                    return false;
                }
            } else if (intent.getStringExtra("type").equals("2")) {
                if (TextUtils.isEmpty(priceInput.getText().toString().trim())) {
                    app.toast("请输入您的追加金额");
                    priceInput.setFocusable(true);
                    priceInput.setFocusableInTouchMode(true);
                    priceInput.requestFocus();
                    priceInput.requestFocusFromTouch();
                    return false;
                }
            }
        } else {
            valid = false;
            app.toast("参数有误");
        }

        return valid;
    }


    @Override
    protected void onActivityResult(final int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the payment screen's result, code 123, is handled here.
        switch (requestCode) {
            case 123:
                if (resultCode == RESULT_OK) {
                    // The success message quotes the amount currently in the input field.
                    // Confirming finishes the screen.
                    Dialog dialog = DialogUtils.showDialog(MoreContentActivity.this.activity
                            , null, "已成功追加酬金¥" + priceInput.getText().toString() + "元"
                            , "确定", new DialogUtils.DialogListener() {
                                @Override
                                public void onCancel() {

                                }

                                @Override
                                public void onConfirm() {
                                    MoreContentActivity.this.activity.finish();
                                }

                                @Override
                                public void onDismiss() {
                                }
                            });
                    // Finishing on dismiss means closing the dialog in any way also leaves the
                    // screen.
                    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            MoreContentActivity.this.activity.finish();
                        }
                    });
                    break;
                }
                // Reached when payment did not return RESULT_OK, because the break sits inside the
                // if. The screen stays open so the amount can be edited.
                titleView.setText("编辑追加金额");
                break;
            default:
                break;
        }
    }
}
