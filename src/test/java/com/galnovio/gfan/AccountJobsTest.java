/*
 * Robolectric tests that drive the account screens the way a user would: they type into fields,
 * click buttons and feed activity results back by hand, against a stub server reached over HTTP.
 * They then check the Session, toasts, field errors and the intents that were started. The helpers
 * type, click, logIn and register wrap the repeated UI steps. uniqueName makes fresh accounts
 * because the server keeps users between tests. Steps whose outcome arrives asynchronously are
 * asserted through waitUntil, and some tests rely on seeded accounts and their seeded favourites.
 */
package com.galnovio.gfan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.galnovio.gfan.common.network.MarketAPI;
import com.galnovio.gfan.ui.activity.ChargeTypeListActivity;
import com.galnovio.gfan.ui.activity.FavoriteActivity;
import com.galnovio.gfan.ui.activity.FeedBackActivity;
import com.galnovio.gfan.ui.activity.H5GameActivity;
import com.galnovio.gfan.ui.activity.HomeActivity;
import com.galnovio.gfan.ui.activity.LoginActivity;
import com.galnovio.gfan.ui.activity.PersonalCenterActivity;
import com.galnovio.gfan.ui.activity.ProductDetailActivity;
import com.galnovio.gfan.ui.activity.RegisterActivity;
import com.galnovio.gfan.ui.activity.UserActivity;
import com.galnovio.gfan.ui.activity.UserNameActivity;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import marketstub.MarketServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Log in, register, one-key login, profile, password, favourites, feedback, top up. */
public class AccountJobsTest extends AppTest {

    /**
     * Makes names unique within one run even when two calls land in the same millisecond.
     */
    private static final AtomicInteger COUNT = new AtomicInteger();

    /** A user name the server has not seen: it keeps its users across tests. */
    private static String uniqueName() {
        // The time modulo 100000000 gives at most six base-36 characters; for example, 12345678
        // gives "7clzi", and with counter 1 the result is "acct7clzi1".
        return "acct" + Long.toString(System.currentTimeMillis() % 100000000L, 36) + COUNT.incrementAndGet();
    }

    private static String s(int id, Object... args) {
        return context().getString(id, args);
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * idle() follows every click so that work the click posted can run before the caller checks
     * the result.
     */
    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /**
     * Looks only at the latest toast, and it is null-safe because equals(null) is false.
     */
    private static boolean toastIs(String text) {
        return text.equals(ShadowToast.getTextOfLatestToast());
    }

    private static void logIn(String name, String password) {
        logIn(name, password, false);
    }

    /** Logs in on the login screen as the user does; it closes once favourites and avatar came, and stops. */
    private static void logIn(String name, String password, boolean remember) {
        // setup() takes the login screen through creation to resumed, so its views accept input
        // right away.
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class,
                new Intent(context(), LoginActivity.class)).setup();
        LoginActivity login = controller.get();
        type(login, R.id.et_gfan, name);
        type(login, R.id.et_password, password);
        // performClick toggles the box, so this step assumes the box starts unchecked.
        if (remember) {
            login.findViewById(R.id.cb_password).performClick();
        }
        click(login, R.id.btn_login);
        // Login counts as done only when the screen finishes itself, and the failure message names
        // the user.
        assertTrue("login of " + name + " did not finish", waitUntil(login::isFinishing));
        // Tears the login screen down fully so it does not stay alive into later steps.
        controller.pause().stop().destroy();
    }

    /** Registers a new account on the register screen; the new account is logged in at once. */
    private static String register(String password) {
        // The email is derived from the unique name, and the same password fills both fields so
        // the local mismatch check passes.
        String name = uniqueName();
        RegisterActivity register = start(RegisterActivity.class);
        type(register, R.id.et_register_name, name);
        type(register, R.id.et_register_email, name + "@mail.example");
        type(register, R.id.et_register_password, password);
        type(register, R.id.et_register_password2, password);
        click(register, R.id.btn_register);
        assertTrue(waitUntil(register::isFinishing));
        return name;
    }

    // ---- 23. log in, register, one-key login, log out

    @Test
    public void loginFillsSessionSyncsFavouritesAndRemembersPassword() {
        // Remembering is turned on so that the second login screen below can show the saved
        // values.
        logIn("xinghe", "123456", true);
        Session session = Session.get(context());
        assertTrue(session.isLogin());
        assertEquals("10001", session.getUid());
        assertEquals("星河用户", session.getNickName());
        // Favourites arrive as package names joined by "-".
        assertEquals("cn.example.cloudnotes-cn.example.matchpark", session.getStoreApps());

        // A fresh login screen must prefill the checkbox, the name and the password from what was
        // saved.
        LoginActivity again = start(LoginActivity.class);
        assertTrue(((CheckBox) again.findViewById(R.id.cb_password)).isChecked());
        assertEquals("xinghe", ((EditText) again.findViewById(R.id.et_gfan)).getText().toString());
        assertEquals("123456", ((EditText) again.findViewById(R.id.et_password)).getText().toString());
        // the remembered password is not kept as plain text
        assertFalse(context().getSharedPreferences("Gfan_UserInfo", 0).getString("PassWord", "").contains("123456"));
    }

    @Test
    public void loginRefusesEmptyFieldsUnknownUserAndWrongPassword() {
        // The name is left empty, so the error is set on the name field and no toast appears; the
        // check happens before any server reply.
        LoginActivity login = start(LoginActivity.class);
        type(login, R.id.et_password, "123456");
        click(login, R.id.btn_login);
        assertEquals(s(R.string.error_username_empty), String.valueOf(((EditText) login.findViewById(R.id.et_gfan)).getError()));
        assertNull(ShadowToast.getTextOfLatestToast());

        // A name the server has never seen gets the unknown-user toast.
        type(login, R.id.et_gfan, uniqueName());
        click(login, R.id.btn_login);
        assertTrue(waitUntil(() -> toastIs(s(R.string.error_login_username))));

        // An existing seed account with the wrong password gets the wrong-password toast, not the
        // unknown-user one.
        type(login, R.id.et_gfan, "jinyan");
        type(login, R.id.et_password, "654321");
        click(login, R.id.btn_login);
        assertTrue(waitUntil(() -> toastIs(s(R.string.error_login_password))));
        // After a failed login the screen stays open and the Session stays logged out.
        assertFalse(login.isFinishing());
        assertFalse(Session.get(context()).isLogin());
    }

    @Test
    public void registerFromLoginLogsTheNewUserInAndClosesBoth() {
        LoginActivity login = start(LoginActivity.class);
        click(login, R.id.tv_register);
        // The intent that opened the register screen is kept so its result can be routed back to
        // the login screen at the end.
        Intent toRegister = shadowOf(login).getNextStartedActivity();
        RegisterActivity register = start(RegisterActivity.class, toRegister);

        String name = uniqueName();
        type(register, R.id.et_register_name, name);
        type(register, R.id.et_register_email, name + "@mail.example");
        type(register, R.id.et_register_password, "abc123");
        // The confirmation differs, so the error lands on the second password field with no server
        // round trip.
        type(register, R.id.et_register_password2, "abc124");
        click(register, R.id.btn_register);
        assertEquals(s(R.string.error_password_not_same),
                String.valueOf(((EditText) register.findViewById(R.id.et_register_password2)).getError()));

        // A taken name is refused by the server with the generic register error, and the screen
        // stays open.
        type(register, R.id.et_register_name, "xinghe");
        type(register, R.id.et_register_password2, "abc123");
        click(register, R.id.btn_register);
        assertTrue(waitUntil(() -> toastIs(s(R.string.register_error_other))));
        assertFalse(register.isFinishing());

        // The confirmation was already corrected above, so only the name changes here.
        type(register, R.id.et_register_name, name);
        click(register, R.id.btn_register);
        assertTrue(waitUntil(register::isFinishing));
        assertEquals(s(R.string.register_success), ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_OK, shadowOf(register).getResultCode());
        Session session = Session.get(context());
        assertTrue(session.isLogin());
        assertEquals(name, session.getUserName());
        // parseInt throws if the uid is not numeric, which makes the test error out.
        assertTrue(Integer.parseInt(session.getUid()) >= 10003);

        // Passing RESULT_OK back to the login screen makes it finish as well, which is the "closes
        // both" half of the test.
        shadowOf(login).receiveResult(toRegister, Activity.RESULT_OK, null);
        assertTrue(login.isFinishing());
    }

    /** A device of its own: the one-key account's name and password come from the Wi-Fi MAC address. */
    private static void newDevice() {
        // Each of the last five MAC bytes takes 8 bits of n; for example, n = 0x1234567890 gives
        // 0a:12:34:56:78:90.
        long n = System.nanoTime() ^ (System.currentTimeMillis() << 20) ^ COUNT.incrementAndGet();
        String mac = String.format("0a:%02x:%02x:%02x:%02x:%02x", (n >> 32) & 0xff, (n >> 24) & 0xff,
                (n >> 16) & 0xff, (n >> 8) & 0xff, n & 0xff);
        shadowOf(((WifiManager) context().getSystemService(Context.WIFI_SERVICE)).getConnectionInfo()).setMacAddress(mac);
    }

    /** The home screen's game button (on the game tab) that logs in with the device's one-key account. */
    private HomeActivity tapGameButton() {
        // The game tab has to be selected before the button can be found and be shown.
        HomeActivity home = start(HomeActivity.class);
        click(home, R.id.game);
        ArrayList<View> found = new ArrayList<>();
        // Matches on content description; found.get(0) throws IndexOutOfBoundsException if no view
        // matches.
        home.getWindow().getDecorView().findViewsWithText(found, "小游戏", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        assertTrue(found.get(0).isShown());
        found.get(0).performClick();
        return home;
    }

    @Test
    public void oneKeyLoginAtStartRegistersTheDeviceAccountOn211() {
        // A fresh MAC means the one-key name has no account yet, so tapping the button must create
        // one.
        newDevice();
        // The name is read before tapping so the account can be logged into afterwards.
        String oneKeyName = HomeActivity.getOnekeyName(context());
        HomeActivity home = tapGameButton();
        assertTrue(waitUntil(() -> toastIs(s(R.string.auto_create_account_success))));
        // On success the next started activity is the H5 game screen.
        assertEquals(H5GameActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        assertFalse(Session.get(context()).getUserToken().isEmpty());

        // the account now exists on the server under the device's one-key name
        logIn(oneKeyName, HomeActivity.getPwdByIMEI(context()));
        assertEquals(oneKeyName, Session.get(context()).getUserName());
    }

    @Test
    public void oneKeyLoginReportsADeviceNameTakenWithAnotherPassword() throws Exception {
        newDevice();
        // someone registered the device's one-key name elsewhere, with a password of their own
        HttpURLConnection conn = (HttpURLConnection) new URL(MarketAPI.API_HOST + "uc/register").openConnection();
        // setDoOutput(true) makes HttpURLConnection send a POST; the name is URL-encoded into the
        // form body.
        conn.setDoOutput(true);
        conn.getOutputStream().write(("username=" + URLEncoder.encode(HomeActivity.getOnekeyName(context()), "UTF-8")
                + "&password=other123").getBytes(StandardCharsets.UTF_8));
        // A 200 here confirms the name is taken before the app tries it.
        assertEquals(200, conn.getResponseCode());

        HomeActivity home = tapGameButton();
        assertTrue(waitUntil(() -> toastIs(s(R.string.auto_create_account_error))));
        // When the account cannot be created, no game screen is started.
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void startLogsInAgainWithTheRememberedPasswordWhenTheTokenIsStale() {
        // Remembering is needed so that a saved password exists for the automatic re-login.
        logIn("jinyan", "123456", true);
        Session.get(context()).setUserToken("stale");   // the server no longer knows the token
        Session.get(context()).close();

        start(HomeActivity.class);
        // "stale" never matches 32 lowercase hex characters, so a match shows that a new token was
        // issued.
        assertTrue(waitUntil(() -> Session.get(context()).getUserToken().matches("[0-9a-f]{32}")));
        assertTrue(Session.get(context()).isLogin());
    }

    @Test
    public void logoutFromPersonalCenterClearsTheSession() {
        logIn("jinyan", "123456");
        PersonalCenterActivity center = start(PersonalCenterActivity.class);
        click(center, R.id.rl_logout);
        // Logout asks first, and the right-hand dialog button confirms.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(texts(dialog.getWindow().getDecorView()).contains(s(R.string.sure_to_regist)));
        dialog.findViewById(R.id.button_right).performClick();
        idle();

        Session session = Session.get(context());
        assertFalse(session.isLogin());
        // After logout the uid is null but the token is an empty string.
        assertNull(session.getUid());
        assertEquals("", session.getUserToken());
        assertTrue(center.isFinishing());
    }

    // ---- 24. profile: avatar, nickname, gender, birthday

    @Test
    public void profileChangesNicknameGenderAndBirthdayOnTheServer() {
        // A new account starts with an unset profile, which the gender row shows.
        String name = register("abc123");
        PersonalCenterActivity center = start(PersonalCenterActivity.class);
        assertTrue(texts(center.findViewById(R.id.rl_sex)).contains("未设置"));

        click(center, R.id.rl_user_name);
        Intent toNick = shadowOf(center).getNextStartedActivity();
        UserNameActivity nick = start(UserNameActivity.class, toNick);
        assertEquals("修改昵称", title(nick));
        // Two characters fail the local length check, so the error sits on the field.
        type(nick, R.id.et_user_name, "ab");
        click(nick, R.id.bt_save);
        assertEquals(s(R.string.error_nickname_length_invalid),
                String.valueOf(((EditText) nick.findViewById(R.id.et_user_name)).getError()));
        // Twenty characters pass the local check, and the failure comes back as a toast that names
        // the field.
        type(nick, R.id.et_user_name, "a-nickname-of-twenty");   // the server takes 16 at most
        click(nick, R.id.bt_save);
        assertTrue(waitUntil(() -> toastIs(s(R.string.update_user_info_error, "昵称"))));
        type(nick, R.id.et_user_name, "星河小友");
        click(nick, R.id.bt_save);
        assertTrue(waitUntil(nick::isFinishing));
        // The center refreshes only when the result arrives, so the nickname screen's result
        // intent is delivered by hand.
        shadowOf(center).receiveResult(toNick, Activity.RESULT_OK,
                shadowOf(nick).getResultIntent());
        assertTrue(texts(center.findViewById(R.id.rl_user_name)).contains("星河小友"));

        click(center, R.id.rl_sex);
        Dialog gender = ShadowDialog.getLatestDialog();
        // Choosing this box is stored as gender "2", which the later session check asserts.
        gender.findViewById(R.id.cb_woman).performClick();
        assertTrue(waitUntil(() -> texts(center.findViewById(R.id.rl_sex)).contains("女")));

        click(center, R.id.rl_birthday);
        Dialog birthday = ShadowDialog.getLatestDialog();
        ((EditText) birthday.findViewById(R.id.et_year)).setText("1800");
        ((EditText) birthday.findViewById(R.id.et_month)).setText("5");
        ((EditText) birthday.findViewById(R.id.et_day)).setText("7");
        // A year of 1800 is refused with a toast that names the year field, and the dialog stays
        // usable.
        birthday.findViewById(R.id.btn_sure).performClick();
        assertEquals(s(R.string.error_birthday_not_right, "年份"), ShadowToast.getTextOfLatestToast());
        ((EditText) birthday.findViewById(R.id.et_year)).setText("1995");
        // Month 5 and day 7 come back zero-padded, as 1995-05-07.
        birthday.findViewById(R.id.btn_sure).performClick();
        assertTrue(waitUntil(() -> texts(center.findViewById(R.id.rl_birthday)).contains("1995-05-07")));

        // a later login gets all three back from the server
        Session.get(context()).close();
        // The profile is closed and logged into again so the three values come from the server,
        // not from local state.
        logIn(name, "abc123");
        Session session = Session.get(context());
        assertEquals("星河小友", session.getNickName());
        assertEquals("2", session.getGender());
        assertEquals("1995-05-07", session.getBirthday());
        // reopened, the page names the user by the nickname, as the menu does
        PersonalCenterActivity again = start(PersonalCenterActivity.class);
        assertTrue(again.findViewById(R.id.tv_user_name).isShown());
        assertEquals("星河小友", ((TextView) again.findViewById(R.id.tv_user_name)).getText().toString());
        assertTrue(texts(again.findViewById(R.id.rl_user_name)).contains("星河小友"));
    }

    /**
     * Follows the avatar flow from picking a gallery image through cropping it to uploading the
     * result.
     */
    @Test
    public void avatarFromGalleryIsCroppedAndUploaded() throws Exception {
        register("abc123");
        PersonalCenterActivity center = start(PersonalCenterActivity.class);
        click(center, R.id.iv_user_head);
        PopupWindow popup = latestPopup();
        assertTrue(popup.isShowing());
        popup.getContentView().findViewById(R.id.btn_pick_photo).performClick();
        idle();
        // Choosing an option dismisses the popup.
        assertFalse(popup.isShowing());

        Intent pick = shadowOf(center).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        Uri picture = Uri.parse("content://media/external/images/media/7");
        // The picked Uri must reach the crop intent unchanged as its data.
        shadowOf(center).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picture));
        Intent crop = shadowOf(center).getNextStartedActivity();
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        assertEquals(picture, crop.getData());

        // 180 by 180 is the size the crop intent asks for as outputX.
        Bitmap head = Bitmap.createBitmap(180, 180, Bitmap.Config.ARGB_8888);
        head.eraseColor(0xff3366cc);
        shadowOf(center).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", head));
        assertTrue(waitUntil(() -> toastIs("保存成功")));
        String icon = Session.get(context()).getUserIcon();
        // The icon URL must contain the uid under user/avatar.
        assertTrue(icon, icon.contains("user/avatar/" + Session.get(context()).getUid() + ".jpg"));
        // A non-empty camera.jpg is also expected in external storage.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "camera.jpg").length() > 0);
    }

    private static PopupWindow latestPopup() {
        // The popup is taken from the shadow Application, not from the activity.
        return shadowOf((Application) context()).getLatestPopupWindow();
    }

    @Test
    public void takePhotoAsksTheCameraAndCropsItsPicture() {
        logIn("jinyan", "123456");
        PersonalCenterActivity center = start(PersonalCenterActivity.class);
        click(center, R.id.iv_take_photo);
        latestPopup().getContentView().findViewById(R.id.btn_take_photo).performClick();
        idle();
        Intent camera = shadowOf(center).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The camera returns no data, so the crop intent must take the output Uri that was given
        // to the camera.
        Uri out = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        shadowOf(center).receiveResult(camera, Activity.RESULT_OK, null);
        Intent crop = shadowOf(center).getNextStartedActivity();
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        assertEquals(out, crop.getData());
        assertEquals(180, crop.getIntExtra("outputX", 0));
    }

    // ---- 25. change password

    @Test
    public void changePasswordChecksFieldsAndTheOldPassword() {
        String name = register("abc123");
        UserActivity user = start(UserActivity.class);
        assertEquals("修改密码", title(user));
        type(user, R.id.et_old_password, "abc123");
        type(user, R.id.et_new_password1, "new12345");
        type(user, R.id.et_new_password2, "new12346");
        // Mismatched new passwords are caught locally, on the second field.
        click(user, R.id.bt_save);
        assertEquals(s(R.string.error_password_not_same),
                String.valueOf(((EditText) user.findViewById(R.id.et_new_password2)).getError()));

        // A wrong old password reaches the server and comes back as a toast, and the screen stays
        // open.
        type(user, R.id.et_old_password, "abc999");
        type(user, R.id.et_new_password2, "new12345");
        click(user, R.id.bt_save);
        assertTrue(waitUntil(() -> toastIs(s(R.string.error_old_login_password))));
        assertFalse(user.isFinishing());

        type(user, R.id.et_old_password, "abc123");
        click(user, R.id.bt_save);
        assertTrue(waitUntil(user::isFinishing));
        assertEquals(s(R.string.success_change_password), ShadowToast.getTextOfLatestToast());

        // Once the password has changed, the old one must be refused and the new one must work.
        Session.get(context()).close();
        LoginActivity old = start(LoginActivity.class);
        type(old, R.id.et_gfan, name);
        type(old, R.id.et_password, "abc123");
        click(old, R.id.btn_login);
        assertTrue(waitUntil(() -> toastIs(s(R.string.error_login_password))));
        logIn(name, "new12345");
        assertTrue(Session.get(context()).isLogin());
    }

    // ---- 26. favourites

    @Test
    public void favouritesListFromTheServerAndRemoveOne() {
        logIn("xinghe", "123456");
        FavoriteActivity favorites = start(FavoriteActivity.class);
        ListView list = (ListView) favorites.findViewById(android.R.id.list);
        // The seed account's favourites load asynchronously, so the test waits until the adapter
        // holds three entries.
        assertTrue(waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3));
        idle();
        String shown = texts(list);
        assertTrue(shown, shown.contains("云朵便签") && shown.contains("消消乐园"));

        // Tapping a row shows its option bar, and cancelling removes that row from both the
        // adapter and the Session's favourite list.
        View first = list.getChildAt(0);
        first.performClick();
        assertEquals(View.VISIBLE, first.findViewById(R.id.ll_option).getVisibility());
        first.findViewById(R.id.tv_option_cancel_favorite).performClick();
        idle();
        assertEquals(2, list.getAdapter().getCount());
        assertFalse(texts(list).contains("云朵便签"));
        // replace("-", "") drops the separator, so only one package may remain.
        assertEquals("cn.example.matchpark", Session.get(context()).getStoreApps().replace("-", ""));
    }

    @Test
    public void favouriteToggleOnTheDetailPageAndEmptyList() {
        register("abc123");
        FavoriteActivity empty = start(FavoriteActivity.class);
        // A new account has no favourites, so the empty-list message must be shown.
        assertTrue(waitUntil(() -> texts(empty.getWindow().getDecorView()).contains(s(R.string.no_data_file))));

        Intent intent = new Intent(context(), ProductDetailActivity.class).putExtra("detail_source_ui_id", 3)
                .putExtra("extra.key.pid", "1003").putExtra("extra.key.source.type", "0")
                .putExtra("extra.key.name", "萤火手电筒");
        ProductDetailActivity detail = start(ProductDetailActivity.class, intent);
        View star = detail.findViewById(R.id.title_collection);
        // The star shows only after the detail page has loaded.
        assertTrue(waitUntil(() -> star.getVisibility() == View.VISIBLE));
        star.performClick();
        assertEquals("收藏成功", ShadowToast.getTextOfLatestToast());
        // Adding a favourite updates the Session's favourite list at once.
        assertTrue(Session.get(context()).getStoreApps().contains("cn.example.firefly"));

        FavoriteActivity favorites = start(FavoriteActivity.class);
        ListView list = (ListView) favorites.findViewById(android.R.id.list);
        // The screen waits for its adapter to report two entries before the rows are read.
        assertTrue(waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2));
        idle();
        assertTrue(texts(list).contains("萤火手电筒"));

        // The detail page is still alive, so the same star toggles the favourite back off.
        star.performClick();
        assertEquals("取消收藏成功", ShadowToast.getTextOfLatestToast());
        assertFalse(Session.get(context()).getStoreApps().contains("cn.example.firefly"));
    }

    @Test
    public void favouritesReachTheServerWhenTheAppExits() throws Exception {
        register("abc123");
        String uid = Session.get(context()).getUid();
        Intent intent = new Intent(context(), ProductDetailActivity.class).putExtra("extra.key.pid", "1002")
                .putExtra("extra.key.source.type", "0").putExtra("extra.key.name", "极光清理");
        ProductDetailActivity detail = start(ProductDetailActivity.class, intent);
        View star = detail.findViewById(R.id.title_collection);
        // The test also waits until the favourites have been fetched, so the click toggles against
        // known state.
        assertTrue(waitUntil(() -> star.getVisibility() == View.VISIBLE && Session.get(context()).isGetStore()));
        star.performClick();

        HomeActivity home = start(HomeActivity.class);
        // Back on the home screen opens an exit confirmation, and its right button exits.
        home.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.button_right).performClick();
        assertTrue(home.isFinishing());
        // The server copy is polled, since the favourite is expected to reach it after the exit.
        assertTrue(waitUntil(() -> serverFavourites(uid).contains("cn.example.auroraclean")));
    }

    /** The favourites the server keeps for the user. */
    private static String serverFavourites(String uid) {
        // Returns the raw response body; an IOException gives "", so waitUntil keeps polling
        // instead of failing.
        try (InputStream in = new URL(MarketAPI.API_HOST + "api/store_apps?uid=" + uid).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return "";
        }
    }

    @Test
    public void favouriteOnTheDetailPageAsksToLogInFirst() {
        Intent intent = new Intent(context(), ProductDetailActivity.class).putExtra("extra.key.pid", "1002")
                .putExtra("extra.key.source.type", "0").putExtra("extra.key.name", "极光清理");
        ProductDetailActivity detail = start(ProductDetailActivity.class, intent);
        View star = detail.findViewById(R.id.title_collection);
        assertTrue(waitUntil(() -> star.getVisibility() == View.VISIBLE));
        // Without a login, the star opens the login screen instead of toggling.
        star.performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
    }

    // ---- 27. feedback

    @Test
    public void feedbackSendsTextAndContact() {
        FeedBackActivity feedback = start(FeedBackActivity.class);
        assertEquals("反馈", title(feedback));
        // Content made only of spaces counts as empty.
        type(feedback, R.id.et_content, "   ");
        click(feedback, R.id.bt_submit);
        assertEquals("内容不能为空!", ShadowToast.getTextOfLatestToast());

        type(feedback, R.id.et_content, "评分+评论，横屏&夜间模式");
        type(feedback, R.id.et_contact, "qq 10086&a+b");
        // Thirteen characters typed leave 187, which is consistent with a limit of 200.
        assertEquals(s(R.string.feedback_content_length_hint, 187),
                ((TextView) feedback.findViewById(R.id.tv_num_limit)).getText().toString());
        click(feedback, R.id.bt_submit);
        assertTrue(waitUntil(feedback::isFinishing));
        assertEquals("感谢您的意见，我们一定会继续努力的！", ShadowToast.getTextOfLatestToast());
        List<String> received = MarketServer.shared().feedback();
        // Content and contact are joined by a newline with the contact's spaces removed, and "&"
        // and "+" must arrive intact.
        assertEquals("评分+评论，横屏&夜间模式\nqq10086&a+b", received.get(received.size() - 1));
    }

    // ---- 28. top up

    @Test
    public void topUpShowsBalanceAndCardKindsAndAChargeStaysUnpaid() {
        logIn("jinyan", "123456");
        ChargeTypeListActivity charge = start(ChargeTypeListActivity.class);
        ListView list = (ListView) charge.findViewById(android.R.id.list);
        // Two card kinds and a zero balance are loaded asynchronously.
        assertTrue(waitUntil(() -> list.getAdapter().getCount() == 2));
        assertTrue(waitUntil(() -> ((TextView) charge.findViewById(R.id.charge_balance)).getText().toString()
                .equals(s(R.string.charge_balance, "0"))));
        idle();
        assertTrue(texts(list).contains("星河充值卡"));

        list.performItemClick(list.getChildAt(0), 0, 0);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.charge_card_account)).setText("12345");
        ((EditText) dialog.findViewById(R.id.charge_card_password)).setText("87654321");
        ((EditText) dialog.findViewById(R.id.charge_card_money)).setText("30");
        // A five-digit account fails the 16-digit length rule, and the dialog stays open.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(s(R.string.charge_error_account_len, 16),
                String.valueOf(((EditText) dialog.findViewById(R.id.charge_card_account)).getError()));
        assertTrue(dialog.isShowing());

        ((EditText) dialog.findViewById(R.id.charge_card_account)).setText("1234567812345678");
        // With sixteen digits the input is accepted and the dialog closes.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertFalse(dialog.isShowing());
        // The order number is inserted as the pattern 9 followed by digits, so the toast must
        // match as a whole.
        String unpaid = s(R.string.charge_unpaid, "9\\d+");
        assertTrue(waitUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).matches(unpaid)));
        // An unpaid charge leaves the balance at zero.
        assertEquals(s(R.string.charge_balance, "0"), ((TextView) charge.findViewById(R.id.charge_balance)).getText().toString());
    }
}
