package com.dorvoria.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class NotificationDisplayTest {
  @Test
  public void formatGroupsItemsUnderTheFirstAndCountsEachKind() {
    assertNull(NotificationDisplay.format(new ArrayList<>()));
    List<NotificationDisplay.Item> items = new ArrayList<>(Arrays.asList(
        new NotificationDisplay.Item("spotlight", "แมตช์สำคัญ · A พบ B", "20:00"),
        new NotificationDisplay.Item("payment", "  ", ""),
        new NotificationDisplay.Item("owner", "o", "o"),
        new NotificationDisplay.Item("news", "n", "n")));
    for (int index = 0; index < 4; index++) items.add(new NotificationDisplay.Item("match", "m" + index, "b"));
    NotificationDisplay.Content content = NotificationDisplay.format(items);
    assertEquals(8, content.count);
    assertEquals("แมตช์สำคัญ · A พบ B · อีก 7 เรื่อง", content.title);
    assertEquals("20:00", content.body);
    assertEquals(6, content.lines.size());
    assertEquals("อัปเดตสถานะรายการสมาชิก — แตะเพื่อตรวจสถานะรายการสมาชิกของคุณ", content.lines.get(1));
    assertEquals("รวม 8 เรื่อง · ฟุตบอล 5 · สมาชิก 1 · ผู้ดูแล 1 · แสดงล่าสุด 6 เรื่อง", content.summary);
    NotificationDisplay.Content single = NotificationDisplay.format(items.subList(0, 1));
    assertEquals("แมตช์สำคัญ · A พบ B", single.title);
    assertEquals("รวม 1 เรื่อง · ฟุตบอล 1", single.summary);
  }

  @Test
  public void cleanFoldsSpaceDropsBidiMarksAndCutsByCodePoint() {
    assertEquals("a b c", NotificationDisplay.clean("\n a \t\u0007 b\u200E\u202B c \n", 10));
    assertEquals("abc…", NotificationDisplay.clean("abcdef", 4));
    // A surrogate pair counts as one and is never split.
    assertEquals("\uD83D\uDE00…", NotificationDisplay.clean("\uD83D\uDE00\uD83D\uDE00\uD83D\uDE00", 2));
    assertEquals("", NotificationDisplay.clean(null, 10));
    assertEquals("", NotificationDisplay.clean("abc", 0));
  }
}
