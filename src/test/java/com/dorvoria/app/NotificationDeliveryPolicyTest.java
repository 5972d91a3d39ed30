/*
 * Checks NotificationDeliveryPolicy: how notification slots cycle and map to ids, and which URL a
 * tapped notification opens.
 */
package com.dorvoria.app;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class NotificationDeliveryPolicyTest {
  @Test
  public void slotsCycleThroughFourIdsAndStrayValuesFallBackToTheFirst() {
    // There are four slots, 0 to 3: out-of-range values such as 4 and -1 become 0, and nextSlot
    // wraps 3 round to 0.
    assertEquals(0, NotificationDeliveryPolicy.slot(4));
    assertEquals(0, NotificationDeliveryPolicy.slot(-1));
    assertEquals(0, NotificationDeliveryPolicy.nextSlot(3));
    assertEquals(2, NotificationDeliveryPolicy.nextSlot(1));
    assertEquals(17613, NotificationDeliveryPolicy.noticeId(3));
  }

  @Test
  public void onlyASingleMatchItemWithAValidIdOpensItsMatch() {
    String inbox = NotificationDeliveryPolicy.INBOX_URL;
    assertEquals("https://footballhub.example/index.html#notifications", inbox);
    // Two items open the inbox, as do a payment item and a match id with a letter prefix other
    // than af_.
    assertEquals(inbox, NotificationDeliveryPolicy.target(2, "match", "12", "2026-12-16"));
    assertEquals(inbox, NotificationDeliveryPolicy.target(1, "payment", "12", ""));
    assertEquals(inbox, NotificationDeliveryPolicy.target(1, "match", "x12", ""));
    // An invalid day sends even a valid match to the inbox, while a null day only leaves goalDay
    // out of the URL.
    assertEquals(inbox, NotificationDeliveryPolicy.target(1, "spotlight", "12", "2026-02-30"));
    assertEquals("https://footballhub.example/index.html?goalMatch=12#today",
        NotificationDeliveryPolicy.target(1, "spotlight", "12", null));
    assertEquals("https://footballhub.example/index.html?goalMatch=af_12&goalDay=2026-12-16#today",
        NotificationDeliveryPolicy.target(1, "match", "af_12", "2026-12-16"));
  }
}
