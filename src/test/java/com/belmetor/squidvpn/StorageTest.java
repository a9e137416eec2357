/*
 * Checks that a bookmark store file written in version 3 form is read, upgraded and then written
 * back. The file is written before the DAO is used in this test. findAll must return its one
 * bookmark with topTime 0, because the old data has no such field. Adding a bookmark then has to
 * show up first in findAll, and after a short wait the file holds version 4 and the new URL.
 */
package com.belmetor.squidvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.belmetor.squidvpn.browser.common.CollectionBean;
import com.belmetor.squidvpn.browser.database.CollectionDao;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StorageTest {

    @Test
    public void aVersion3StoreIsMigratedAndKept() throws Exception {
        // The store lives in the app's files directory under this name; writing it first makes the
        // DAO load this content.
        File store = new File(RuntimeEnvironment.getApplication().getFilesDir(), "j_data.json");
        Files.write(store.toPath(), "{\"version\":3,\"CollectionBean\":[{\"id\":\"1\",\"title\":\"Old\",\"url\":\"http://old.example\"}]}"
                .getBytes(StandardCharsets.UTF_8));
        List<CollectionBean> bookmarks = CollectionDao.getInstance().findAll();
        assertEquals(1, bookmarks.size());
        // The version 3 entry has no topTime, so it reads as 0.
        assertEquals(0, bookmarks.get(0).getTopTime());

        CollectionBean added = new CollectionBean();
        added.setId("2");
        added.setUrl("http://new.example");
        // A topTime of 5, above the old bookmark's 0; the test expects the new bookmark first in
        // findAll.
        added.setTopTime(5);
        CollectionDao.getInstance().update(added);
        // The condition never holds, so this runs the looper for about 200 ms, giving the save
        // time to reach the file before it is read back.
        com.belmetor.squidvpn.host.AppHost.idleUntil(() -> false, 200);
        assertEquals("http://new.example", CollectionDao.getInstance().findAll().get(0).getUrl());
        String saved = new String(Files.readAllBytes(store.toPath()), StandardCharsets.UTF_8);
        // The file must now carry version 4, which shows the save rewrote it in the new form
        // rather than keeping version 3.
        assertEquals(4, JSON.parseObject(saved).getIntValue("version"));
        assertTrue(saved.contains("new.example"));
    }
}
