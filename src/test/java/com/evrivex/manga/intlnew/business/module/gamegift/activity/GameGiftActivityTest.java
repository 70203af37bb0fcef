/*
 * Exercises the game gift screens: listing and claiming from the home advert, gifts that cannot be
 * claimed, and links in a gift's instructions. Because the server hands out codes per device, a
 * fresh random device id is set on the shadow TelephonyManager before each test and again after a
 * claim made as another device. Detail screens are opened straight from an intent carrying the
 * gift id. Results are read from the views, the clipboard, the latest toast and the intents that
 * clicks start.
 */
package com.evrivex.manga.intlnew.business.module.gamegift.activity;

import static com.evrivex.manga.intlnew.AppDriver.find;
import static com.evrivex.manga.intlnew.AppDriver.nextStarted;
import static com.evrivex.manga.intlnew.AppDriver.open;
import static com.evrivex.manga.intlnew.AppDriver.shows;
import static com.evrivex.manga.intlnew.AppDriver.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.ListView;
import android.widget.TextView;

import com.evrivex.manga.intlnew.R;
import com.evrivex.manga.intlnew.business.activity.MainActivity;

import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GameGiftActivityTest {

    /** The server hands codes out per device: each test is a device of its own. */
    @Before
    public void newDevice() {
        // A new random id per test, so no claim from another test or run counts against this
        // device.
        newDeviceId();
    }

    /** Gifts grouped by date, newest first; a gift's code is claimed, shown, copied and listed in my codes. */
    @Test
    public void homeAdvertOpensGiftsAndAClaimedCodeIsCopiedAndListed() {
        MainActivity home = open(MainActivity.class);
        assertTrue(waitUntil(() -> shows(home, "Game gifts")));
        find(home.getWindow().getDecorView(), "Game gifts").performClick();
        GameGiftActivity gifts = open(GameGiftActivity.class, nextStarted());
        assertTrue(waitUntil(() -> shows(gifts, "Dragon Tamers starter pack")));
        ListView list = (ListView) gifts.findViewById(R.id.gameGiftReddeemLV);
        // Date headers sit in rows 0 and 2, newest date first, so the list mixes header rows with
        // gift rows.
        assertTrue(find(list.getChildAt(0), "2026-12-10") != null && find(list.getChildAt(2), "2026-12-01") != null);

        // Position 3 opens the Dragon Tamers starter pack.
        list.performItemClick(null, 3, 3);
        GameGiftDetailActivity gift = open(GameGiftDetailActivity.class, nextStarted());
        assertTrue(waitUntil(() -> shows(gift, "500 gems and a baby dragon.")));
        gift.findViewById(R.id.get_gamegift_code).performClick();
        TextView code = (TextView) gift.findViewById(R.id.get_gamegift_code_info);
        // The claim is asynchronous; the code appears only once the server has answered.
        assertTrue(waitUntil(() -> code.getText().toString().startsWith("DT-")));
        gift.findViewById(R.id.get_gamegift_code_copy).performClick();
        ClipboardManager clipboard = (ClipboardManager) gift.getSystemService(Context.CLIPBOARD_SERVICE);
        // Copying must put exactly the shown code on the clipboard, and the custom toast view
        // confirms it.
        assertEquals(code.getText().toString(), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Copied to clipboard.", ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.textToast)).getText());

        // After the claim, the same button is enabled again and now opens the list of this
        // device's codes, which must include the claimed one.
        assertTrue(waitUntil(() -> gift.findViewById(R.id.get_gamegift_code).isEnabled()));
        gift.findViewById(R.id.get_gamegift_code).performClick();
        GameGiftActivity mine = open(GameGiftActivity.class, nextStarted());
        assertTrue(waitUntil(() -> shows(mine, code.getText().toString())));
    }

    /** A gift whose event is over, or whose codes are all taken, shows "Expired" and offers no code. */
    @Test
    public void giftsThatCannotBeClaimedShowExpired() {
        // Gift 2's last code is taken on a throwaway device first, so from the new device id the
        // gift has none left.
        claimOnAnotherDevice(open(GameGiftDetailActivity.class, giftIntent("2")));

        GameGiftDetailActivity taken = open(GameGiftDetailActivity.class, giftIntent("2"));
        assertTrue(waitUntil(() -> shows(taken, "Expired")));
        assertFalse(taken.findViewById(R.id.get_gamegift_ll).isShown());
        // Gift 3 is never claimed here; it shows "Expired" because its event is over.
        GameGiftDetailActivity over = open(GameGiftDetailActivity.class, giftIntent("3"));
        assertTrue(waitUntil(() -> shows(over, "Expired")));
        assertFalse(over.findViewById(R.id.get_gamegift_ll).isShown());
    }

    /** A link in a gift's instructions opens in the browser. */
    @Test
    public void instructionLinkOpensBrowser() {
        GameGiftDetailActivity gift = open(GameGiftDetailActivity.class, giftIntent("1"));
        assertTrue(waitUntil(() -> shows(gift, "More help: http://www.comics-app.example/help")));
        TextView steps = (TextView) gift.findViewById(R.id.gamegift_detail_type);
        Spanned text = (Spanned) steps.getText();
        // The first clickable span is called directly, as a tap on the link would, and the intent
        // it starts is checked.
        text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(steps);
        Intent browser = nextStarted();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://www.comics-app.example/help", browser.getDataString());
    }

    /** Claims the gift's last code on this device unless another device has it, then becomes another device. */
    private static void claimOnAnotherDevice(GameGiftDetailActivity gift) {
        // Either state is accepted, because an earlier test or run may already have taken the
        // code.
        assertTrue(waitUntil(() -> gift.findViewById(R.id.get_gamegift_ll).isShown() || shows(gift, "Expired")));
        if (gift.findViewById(R.id.get_gamegift_ll).isShown()) {
            gift.findViewById(R.id.get_gamegift_code).performClick();
            // PG-0001-AB is the code gift 2 hands out.
            assertTrue(waitUntil(() -> shows(gift, "PG-0001-AB")));
        }
        // Switching id afterwards makes the following checks run as a device that holds no code
        // for the gift.
        newDeviceId();
    }

    private static Intent giftIntent(String id) {
        // Every detail screen opened here passes fromRedeemOrCode as 0.
        return new Intent(RuntimeEnvironment.getApplication(), GameGiftDetailActivity.class)
                .putExtra("GiftId", id).putExtra("fromRedeemOrCode", 0);
    }

    private static void newDeviceId() {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(UUID.randomUUID().toString());
    }
}
