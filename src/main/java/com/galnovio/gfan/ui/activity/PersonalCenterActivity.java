/*
 * Shows and edits the signed-in user's profile: nickname, gender, birthday and head photo, plus
 * password change and logout. Session holds the stored profile, and init fills the rows from it.
 * Row clicks either open other activities or call showDialog, whose onCreateDialog builds the
 * birthday, gender and logout dialogs. Birthday and gender changes go to MarketAPI.updateUserInfo
 * with this activity as listener; onSuccess copies the pending mBirthday or mGender into Session
 * and onError refills the dialog from Session. The head photo runs from camera (request 1) or
 * gallery (2) through a crop (200) into tempFile, then uploadPhoto, and the result updates the
 * head view and the stored icon URL.
 */
package com.galnovio.gfan.ui.activity;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.galnovio.gfan.R;
import com.galnovio.gfan.Session;
import com.galnovio.gfan.common.network.ApiAsyncTask;
import com.galnovio.gfan.common.network.MarketAPI;
import com.galnovio.gfan.common.util.ImageUtils;
import com.galnovio.gfan.common.util.Utils;
import com.galnovio.gfan.ui.activity.base.BasePersonalActivity;
import com.galnovio.gfan.ui.dialog.AlertDialogS;
import com.galnovio.gfan.ui.widget.PersonalItemView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.HashMap;

/**
 * The activity is its own click listener for the profile rows and the ApiRequestListener for every
 * MarketAPI and Utils request it starts, so onSuccess and onError must tell requests apart by
 * their action code.
 */
public class PersonalCenterActivity extends BasePersonalActivity implements
        View.OnClickListener, ApiAsyncTask.ApiRequestListener {

    /**
     * Dialog ids for showDialog; onCreateDialog switches on UPDATE_BIRTHDAY, UPDATE_GENDER and
     * ACCOUNT_REGIST, so these three must stay distinct.
     */
    private static final int UPDATE_BIRTHDAY = 1;

    private static final int UPDATE_GENDER = 2;

    /**
     * Gender codes as stored in Session; gender2Str and str2Gender convert between these and the
     * characters shown in the gender row.
     */
    private static final String GENDER_CODE_MAN = "1";

    private static final String GENDER_CODE_WOMAN = "2";

    /**
     * Action codes that onSuccess and onError check for the head upload and head fetch results.
     */
    public static final int ACTION_UPLOAD_HEAD = 1;

    public static final int ACTION_GET_HEAD = 2;

    /**
     * Request code for UserNameActivity; it must differ from the camera (1), gallery (2) and crop
     * (200) codes that onActivityResult also switches on.
     */
    private static final int ACTION_INPUT_USER_NAME = 3;

    private static final int ACCOUNT_REGIST = 0;

    /**
     * Passed to userName to choose the header name's visibility; the shown code only ever leaves
     * it true.
     */
    private boolean isVisibility = true;

    /**
     * onResume refreshes the displayed name only while this is true; the logout confirmation sets
     * it to true again.
     */
    private boolean isFirstAccess = true;

    private PersonalItemView piv_user_name, piv_gender, piv_birthday,
            piv_change_pwd, piv_logout;

    /**
     * Set only when the birthday dialog is created, so setBirthday, which writes into them, may
     * run only after that dialog exists.
     */
    private EditText et_year, et_month, et_day;

    /**
     * Set only when the gender dialog is created; setGender depends on it.
     */
    private RadioGroup rg_sex;

    /**
     * Gender code last picked in the dialog and sent to the server; onSuccess for action 67 copies
     * it into Session. It starts null, so any first pick counts as a change.
     */
    private String mGender;

    /**
     * Birthday built by the dialog's confirm button and sent to the server; onSuccess for action
     * 68 stores it in Session and the row.
     */
    private String mBirthday;

    private Session mSession;

    private TextView mUserName;

    // 照相机拍照得到的图片临时文件
    File tempFile;

    /**
     * Must run after setContentView, since every lookup here searches the inflated layout.
     */
    private void init() {
        piv_user_name = (PersonalItemView) findViewById(R.id.rl_user_name);

        piv_gender = (PersonalItemView) findViewById(R.id.rl_sex);

        piv_birthday = (PersonalItemView) findViewById(R.id.rl_birthday);

        piv_change_pwd = (PersonalItemView) findViewById(R.id.rl_change_pwd);

        piv_logout = (PersonalItemView) findViewById(R.id.rl_logout);

        piv_user_name.setOnClickListener(this);

        piv_gender.setOnClickListener(this);

        piv_birthday.setOnClickListener(this);

        piv_change_pwd.setOnClickListener(this);

        piv_logout.setOnClickListener(this);

        mSession = Session.get(getApplicationContext());
        mUserName = (TextView) findViewById(R.id.tv_user_name);
        String birthday = mSession.getBirthday();
        // Both an empty value and the all-zero date are shown as the not-set text.
        if (TextUtils.isEmpty(birthday) || "0000-00-00".equals(birthday)) {
            birthday = "未设置";
        }
        piv_birthday.setContent(birthday);
        // For example a stored "1" shows as the man character, while the "0" written on logout
        // shows as not set.
        String gender = str2Gender(mSession.getGender());
        piv_gender.setContent(gender);
        mTakePhoto.setOnClickListener(this);
        mUserHead.setOnClickListener(this);

        // Built here so the listener exists before any head click hands it to the popup window.
        initMenuItemClickListener();
    }

    /**
     * Maps a displayed gender to its code; any text other than the two gender characters yields an
     * empty string.
     */
    private String gender2Str(String gender) {
        String result = "";
        if ("男".equals(gender)) {
            result = GENDER_CODE_MAN;
        } else if ("女".equals(gender)) {
            result = GENDER_CODE_WOMAN;
        }

        return result;
    }

    /**
     * Maps a code back to the displayed character; null, empty or any other code such as "0"
     * yields the not-set text.
     */
    private String str2Gender(String gender) {
        String result = "未设置";
        if (!TextUtils.isEmpty(gender)) {
            if (GENDER_CODE_MAN.equals(gender)) {
                result = "男";
            } else if (GENDER_CODE_WOMAN.equals(gender)) {
                result = "女";
            }
        }
        return result;
    }

    /**
     * Splits the stored date on dashes; for "1990-05-07" the year field gets "1990" with the
     * cursor after it, month "05" and day "07". Empty, all-zero or not three-part values leave the
     * fields as they are.
     */
    private void setBirthday() {
        String birthday = mSession.getBirthday();
        if (!TextUtils.isEmpty(birthday) && !"0000-00-00".equals(birthday)) {
            String[] date = birthday.split("-");
            if (date.length == 3) {
                String year = date[0];
                et_year.setText(year);
                et_year.setSelection(year.length());
                et_month.setText(date[1]);
                et_day.setText(date[2]);
            }
        }
    }

    /**
     * Checks the radio button matching the stored code, or clears the group with -1. Once the
     * change listener is attached, as when onError calls this, a changed selection also reaches
     * onCheckedChanged.
     */
    private void setGender() {
        String gender = str2Gender(mSession.getGender());
        if ("男".equals(gender) || "女".equals(gender)) {
            boolean isMan = "男".equals(gender) ? true : false;
            rg_sex.check(isMan ? R.id.cb_man : R.id.cb_woman);
        } else {
            rg_sex.check(-1);
        }
    }

    /**
     * tempFile must already hold the cropped JPEG written in onActivityResult.
     */
    private void uploadPhoto() {
        Utils.uploadHeadPhoto(this, this, tempFile);
    }

    /**
     * Without a stored icon URL the server is asked for the head photo; otherwise the stored URL
     * is loaded into mUserHead, with panda_head for both drawable arguments.
     */
    private void getPhoto() {
        if (TextUtils.isEmpty(mSession.getUserIcon())) {
            Utils.getHeadPhoto(this, this);
        } else {
            ImageUtils.download(this, mSession.getUserIcon(), mUserHead,
                    R.drawable.panda_head, R.drawable.panda_head);
        }
    }

    @Override
    protected boolean isInitUser() {
        return true;
    }

    @Override
    protected int getPageCode() {
        return 0;
    }

    @Override
    public boolean getCache() {
        return false;
    }

    /**
     * Only RESULT_OK results are handled; camera and gallery results both lead to startPhotoZoom,
     * whose crop result then saves and uploads the head photo.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
            case 1:// 拍照返回
                // Same fixed path the take-photo intent gave as EXTRA_OUTPUT, so the full picture
                // is read from that file and not from the returned intent.
                File picture = new File("/sdcard/camera_raw.jpg");
                startPhotoZoom(Uri.fromFile(picture));
                break;

            case 2:// 预览返回
                // The gallery pick returns the chosen image's URI as the intent data.
                startPhotoZoom(data.getData());
                break;

            case 200:// 结果返回
                // startPhotoZoom asks for return-data, so the cropped bitmap arrives in the "data"
                // extra.
                Bundle extras = data.getExtras();
                if (extras != null) {
                    Bitmap head = (Bitmap) extras.getParcelable("data");
                    FileOutputStream fos = null;

                    try {
                        fos = new FileOutputStream(tempFile);
                        // JPEG at quality 100 into the file startPhotoZoom created; the finally
                        // block closes the stream before uploadPhoto reads the file.
                        head.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } finally {
                        if (fos != null) {
                            try {
                                fos.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    uploadPhoto();

                    // The bitmap is released only after it has been written out.
                    head.recycle();
                } else {
                    Toast.makeText(this, "保存头像失败，请稍后重试",
                            Toast.LENGTH_LONG).show();
                    return;
                }
                break;

            case ACTION_INPUT_USER_NAME:
                // UserNameActivity returns the new name under "user_name"; an empty name leaves
                // the row unchanged.
                String name = data.getStringExtra("user_name");
                if (!TextUtils.isEmpty(name)) {
                    piv_user_name.setContent(name);
                }
                break;

            default:
                break;
            }
        }
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent();
        switch (v.getId()) {
        case R.id.rl_user_name:
            intent.setClass(this, UserNameActivity.class);
            startActivityForResult(intent, ACTION_INPUT_USER_NAME);
            break;

        case R.id.rl_sex:
            // showDialog calls onCreateDialog only the first time for an id and then reuses that
            // dialog, which is why the dialogs' fields must be refilled from Session elsewhere.
            showDialog(UPDATE_GENDER);
            break;

        case R.id.rl_birthday:
            showDialog(UPDATE_BIRTHDAY);
            break;

        case R.id.rl_change_pwd:
            intent.setClass(this, UserActivity.class);
            startActivity(intent);
            break;

        case R.id.rl_logout:
            showDialog(ACCOUNT_REGIST);
            break;

        case R.id.iv_take_photo:
        case R.id.iv_user_head:
            // Reports a client event before opening the picture source menu.
            MarketAPI.ClientEventReport(this, 10001, 2704, null);
            menuWindow = new SelectPicPopupWindow(this, menuItemClickListener);
            // The popup is anchored to the root view at bottom centre.
            menuWindow.showAtLocation((View) findViewById(R.id.main), Gravity.BOTTOM
                    | Gravity.CENTER_HORIZONTAL, 360, 0);
            break;
        }
    }

    /**
     * Click handler for the popup's buttons; it dismisses menuWindow, so menuWindow must be set
     * before any popup button is clicked, as onClick does.
     */
    private View.OnClickListener menuItemClickListener;

    SelectPicPopupWindow menuWindow;

    private void initMenuItemClickListener() {
        menuItemClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                menuWindow.dismiss();
                switch (v.getId()) {
                case R.id.btn_take_photo:
                    try {
                        MarketAPI.ClientEventReport(PersonalCenterActivity.this,
                                10001, 2706, null);
                        Intent intent = new Intent(
                                MediaStore.ACTION_IMAGE_CAPTURE);
                        // Saves the camera shot to the fixed file that onActivityResult case 1
                        // reads; any exception, such as no camera app, is only printed.
                        intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
                        // 指定调用相机拍照后照片的存储路径
                        intent.putExtra(MediaStore.EXTRA_OUTPUT,
                                Uri.fromFile(new File("/sdcard/camera_raw.jpg")));
                        startActivityForResult(intent, 1);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;

                case R.id.btn_pick_photo:
                    try {
                        // 转到图库
                        MarketAPI.ClientEventReport(PersonalCenterActivity.this,
                                10001, 2707, null);
                        // Picks from external images under request code 2; only a missing picker
                        // activity is caught.
                        Intent innerIntent = new Intent();
                        innerIntent.setAction(Intent.ACTION_PICK);
                        innerIntent
                                .setData(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                        startActivityForResult(innerIntent, 2);
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                    break;

                default:
                    break;
                }
            }
        };
    }

    /**
     * The order matters: init needs the layout, and getPhoto writes into mUserHead.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.personal_center_activity_layout);
        init();
        getPhoto();
    }

    /**
     * Builds each dialog once per id; dismissListener closes the dialog by id for negative
     * buttons.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog;
        final DialogInterface.OnClickListener dismissListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dismissDialog(id);
            }
        };
        switch (id) {
        case ACCOUNT_REGIST:
            dialog = new AlertDialogS.Builder(this).setTitle("温馨提示")
                    .setMessage(getString(R.string.sure_to_regist))
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            // Logout clears the stored identity and profile; gender "0" later
                            // reads as not set, and finish closes this screen.
                            mSession.setLogin(false);
                            mSession.setUid(null);
                            mSession.putUserIcon("");
                            mSession.setGender("0");
                            mSession.setUserToken("");
                            mSession.setBirthday("");
                            mSession.setNickName("");
                            mSession.setGetStore(false);
                            isFirstAccess = true;
                            finish();

                        }
                    }).setNegativeButton(R.string.cancel, dismissListener)
                    .create();
            break;

        case UPDATE_BIRTHDAY:
            AlertDialogS.Builder builder = new AlertDialogS.Builder(this);
            LayoutInflater inflater = LayoutInflater.from(this);
            View view = inflater.inflate(R.layout.dialog_birthday, null);
            builder.setView(view, 0, 0, 0, 0);
            // Not cancelable, so only the confirm and cancel buttons close it.
            builder.setCancelable(false);
            final AlertDialogS birthdayDialog = builder.create();

            et_year = (EditText) view.findViewById(R.id.et_year);
            et_month = (EditText) view.findViewById(R.id.et_month);
            et_day = (EditText) view.findViewById(R.id.et_day);
            // Must follow the three lookups, since setBirthday writes into those fields.
            setBirthday();

            View btn_sure = view.findViewById(R.id.btn_sure);
            View btn_cancel = view.findViewById(R.id.btn_cancel);
            btn_sure.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    String year = et_year.getText().toString();
                    String month = et_month.getText().toString();
                    String day = et_day.getText().toString();
                    // 检测输入是否为空
                    if (checkNull()) {
                        // 检测输入值是否为合法的生日
                        if (checkCorrect()) {
                            // Single-digit parts are zero-padded to match the stored format; year
                            // "1990", month "5", day "7" become "1990-05-07". If that equals the
                            // stored birthday the dialog just closes without a request.
                            if (month.length() == 1) {
                                month = "0" + month;
                            }
                            if (day.length() == 1) {
                                day = "0" + day;
                            }
                            mBirthday = year + "-" + month + "-" + day;
                            if (mBirthday.equals(mSession.getBirthday())) {
                                birthdayDialog.dismiss();
                            } else {
                                // The outcome returns to onSuccess or onError, where action 68 is
                                // treated as the birthday.
                                MarketAPI.updateUserInfo(
                                        PersonalCenterActivity.this,
                                        PersonalCenterActivity.this, mBirthday);
                                birthdayDialog.dismiss();
                            }
                        }
                    }
                }

                // Stops at the first failing part: year within 1900 and the current year, month 1
                // to 12, day 1 to 31 whatever the month, so 1990-02-31 passes.
                private boolean checkCorrect() {
                    boolean result = true;
                    String year = et_year.getText().toString();
                    String month = et_month.getText().toString();
                    String day = et_day.getText().toString();

                    int yearNum = toNumber(year);
                    if (yearNum < 1900
                            || yearNum > Calendar.getInstance().get(
                                    Calendar.YEAR)) {
                        showToast(R.string.error_birthday_not_right, "年份");
                        result = false;
                    } else {
                        int monthNum = toNumber(month);
                        if (monthNum < 1 || monthNum > 12) {
                            showToast(R.string.error_birthday_not_right, "月份");
                            result = false;
                        } else {
                            int dayNum = toNumber(day);
                            if (dayNum < 1 || dayNum > 31) {
                                showToast(R.string.error_birthday_not_right,
                                        "日期");
                                result = false;
                            }

                        }
                    }
                    return result;
                }

                // Names the first field, in year, month, day order, that is empty after trimming.
                private boolean checkNull() {
                    String field;
                    if (TextUtils.isEmpty(et_year.getText().toString().trim())) {
                        field = "年份";
                    } else if (TextUtils.isEmpty(et_month.getText().toString()
                            .trim())) {
                        field = "月份";
                    } else if (TextUtils.isEmpty(et_day.getText().toString()
                            .trim())) {
                        field = "日期";
                    } else {
                        return true;
                    }
                    showToast(R.string.error_birthday_not_null, field);
                    return false;
                }

                // Formats the error resource with the offending field's name.
                private void showToast(int str_id, String field) {
                    Utils.makeEventToast(PersonalCenterActivity.this,
                            getString(str_id, field), false);
                }

                // Non-numeric text gives -1, which lies below every range checkCorrect accepts.
                public int toNumber(String num) {
                    try {
                        return Integer.parseInt(num);
                    } catch (NumberFormatException e) {
                        return -1;
                    }
                }

            });
            btn_cancel.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Refills the fields from Session so the reused dialog does not show discarded
                    // edits next time.
                    setBirthday();
                    birthdayDialog.dismiss();
                }
            });
            dialog = birthdayDialog;
            break;

        case UPDATE_GENDER:
            AlertDialogS.Builder mAlertDialogBuilder = new AlertDialogS.Builder(
                    this);
            LayoutInflater mInflater = LayoutInflater.from(this);
            View view2 = mInflater.inflate(R.layout.dialog_gender, null);
            mAlertDialogBuilder.setTitle(R.string.sex).setView(view2, 0, 0, 0,
                    0);
            final AlertDialogS genderDialog = mAlertDialogBuilder.create();
            rg_sex = (RadioGroup) view2.findViewById(R.id.rg_sex);
            // Runs before the change listener is attached, so the initial check sends no request.
            setGender();
            rg_sex.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    String gender = null;
                    switch (checkedId) {
                    case R.id.cb_man:
                        gender = "男";
                        break;

                    case R.id.cb_woman:
                        gender = "女";
                        break;

                    default:
                        genderDialog.dismiss();
                        return;
                    }
                    gender = gender2Str(gender);
                    if (!gender.equals(mGender)) {
                        mGender = gender;
                        if (!mGender.equals(mSession.getGender())) {
                            MarketAPI.updateUserInfo(
                                    PersonalCenterActivity.this,
                                    PersonalCenterActivity.this, null, mGender);
                            genderDialog.dismiss();
                        }
                    }
                }
            });
            // Closes the dialog on any click of either radio button, which also covers tapping the
            // already-checked option, as that fires no checked change.
            View.OnClickListener myListener = new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    genderDialog.dismiss();
                }
            };
            view2.findViewById(R.id.cb_man).setOnClickListener(myListener);
            view2.findViewById(R.id.cb_woman).setOnClickListener(myListener);
            dialog = genderDialog;
            break;

        default:
            // Any other id falls through to the base class.
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }

    /**
     * Drops view and session references once the activity is destroyed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        et_year = null;
        et_month = null;
        et_day = null;
        rg_sex = null;
        piv_user_name = null;
        piv_gender = null;
        piv_birthday = null;
        piv_change_pwd = null;
        piv_logout = null;
        mSession = null;
    }

    @Override
    protected void onResume() {
        // The name is refreshed only for a logged-in user and while isFirstAccess holds.
        if (mSession.isLogin()) {
            if (isFirstAccess) {
                userName(isVisibility);
            }
        }
        super.onResume();
    }

    /**
     * The nickname is preferred, falling back to the account name; the result fills both the
     * header and the name row.
     */
    private void userName(boolean isVis) {
        String name = mSession.getNickName();
        if (TextUtils.isEmpty(name)) {
            name = mSession.getUserName();
        }
        mUserName.setText(name);
        mUserName.setVisibility(isVis ? View.VISIBLE : View.GONE);
        piv_user_name.setContent(name);
    }

    /**
     * A head fetch failure is only logged, while an upload failure also shows the no-network toast
     * whatever the code.
     */
    @Override
    public void onError(int action, int errorCode, Object data) {
        switch (action) {
        case ACTION_GET_HEAD:
            Utils.D("获取头像失败,请稍后重试,错误码：" + errorCode);
            // 获取圖片失败
            break;
        case ACTION_UPLOAD_HEAD:
            Utils.D("上传头像失败,请稍后重试,错误码：" + errorCode);
            Toast.makeText(this, "啊哦，当前无网络，检查一下网络再试试呗~",
                    Toast.LENGTH_LONG).show();
            break;
        case 68:
        case 67:
            String msg = "";
            // Code 500 gives the update-failed message naming birthday or gender; any other code
            // gives the generic login error.
            if (errorCode == 500) {
                msg = getString(R.string.update_user_info_error, action == 68 ? "生日" : "性别");
            } else {
                msg = getString(R.string.error_login_other);
            }
            // Refills the dialog from Session so its next showing displays the stored value, not
            // the rejected one.
            if (action == 68) {
                setBirthday();
            } else {
                setGender();
            }
            Utils.makeEventToast(this, msg, false);
            break;
        default:
            break;
        }
    }

    /**
     * Actions 68 and 67 commit the pending birthday or gender. All other actions expect a HashMap
     * with an Integer "state" and an optional "url".
     */
    @Override
    public void onSuccess(int action, Object result) {
        switch (action) {
        case 68:
            mSession.setBirthday(mBirthday);
            piv_birthday.setContent(mBirthday);
            Utils.makeEventToast(this,
                    getString(R.string.update_success, "生日"), false);
            break;
        case 67:
            mSession.setGender(mGender);
            piv_gender.setContent(str2Gender(mGender));
            Utils.makeEventToast(this,
                    getString(R.string.update_success, "性别"), false);
            break;
        default:
            HashMap<?, ?> map = (HashMap<?, ?>) result;
            int state = (Integer) map.get("state");
            Object obj = map.get("url");
            String url = null;
            if (obj != null) {
                url = obj.toString();
                Utils.D(url);
            }
            switch (action) {
            case ACTION_UPLOAD_HEAD:
                if (state == 1) {
                    // Shows the local cropped file at once, then loads the returned URL into the
                    // same view and stores it so getPhoto uses it next time.
                    mUserHead.setImageDrawable(Drawable
                            .createFromPath(tempFile.getAbsolutePath()));
                    ImageUtils.download(this, url, mUserHead,
                            R.drawable.panda_head, R.drawable.panda_head);
                    mSession.putUserIcon(url);
                    Toast.makeText(this, "保存成功", Toast.LENGTH_LONG).show();
                }
                break;

            case ACTION_GET_HEAD:
                if (state == 1) {
                    ImageUtils.download(this, url, mUserHead,
                            R.drawable.panda_head, R.drawable.panda_head);
                }
                // 获取圖片成功
                break;
            // Action 55 is ignored; any other action shows the raw result as a toast.
            case 55:
                break;
            default:
                Toast.makeText(this, result.toString(), Toast.LENGTH_LONG).show();
                break;
            }
        }
    }

    /**
     * 截取图片
     */
    public void startPhotoZoom(Uri uri) {
        // Crops 1:1 to 180 by 180 pixels, writes to tempFile, creating it if missing, and also
        // returns the bitmap in the extras that onActivityResult case 200 reads.
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*"); // 输入图片的类型
        intent.putExtra("crop", "true"); // 允许修剪
        // 裁剪框的比例，根据情况具体设定
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        // 切图后，图片的具体尺寸
        intent.putExtra("outputX", 180);
        intent.putExtra("outputY", 180);
        tempFile = new File(Environment.getExternalStorageDirectory().getPath()
                + "/camera.jpg");
        try {
            if (!tempFile.exists()) {
                tempFile.createNewFile();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(tempFile));
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        intent.putExtra("return-data", true);
        startActivityForResult(intent, 200);
    }

}
