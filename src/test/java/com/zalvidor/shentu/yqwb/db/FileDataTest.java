/*
 * Exercises OfficialFileData's comma-separated file lists against temporary files, where each CRLF
 * line holds path, size, md5 and status. getFileList filters a single server list, and
 * getDiffFileList compares a local list with a server list while collecting skipped entries in
 * notDownlist. saveComplteDownFile merges entries queued by addInfoToCompleteList into a saved
 * list, and saveNotDownFile writes the entries that getFileList recorded.
 * GlobalStatus.sResourceType decides which resource folder counts as active, and the tests build a
 * new OfficialFileData after changing it.
 */
package com.zalvidor.shentu.yqwb.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zalvidor.shentu.yqwb.constants.GlobalStatus;
import com.zalvidor.shentu.yqwb.model.FileDetailInfo;
import com.zalvidor.shentu.yqwb.testutil.TestFiles;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The file-list rules: which server entries are downloaded, skipped or recorded as not downloaded. */
@RunWith(RobolectricTestRunner.class)
public class FileDataTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private OfficialFileData data;

    @Before
    public void setUp() {
        // Pins the active type to resource2 for every test, so entries under resource3 count as
        // the other type even if an earlier test switched it.
        GlobalStatus.sResourceType = "resource2";
        data = new OfficialFileData();
    }

    /**
     * Keeps the paths in their original order, so the assertions check ordering as well as
     * membership.
     */
    private static List<String> paths(List<FileDetailInfo> list) {
        List<String> out = new ArrayList<>();
        for (FileDetailInfo info : list) {
            out.add(info.getPath());
        }
        return out;
    }

    @Test
    public void fullListSkipsOtherResourceTypeMapsEmptyAndEscapingEntries() throws Exception {
        // Six entries: a plain file, one under resource3, a map zip, a zero-size file, a path that
        // climbs out with .., and one under resource2.
        File server = TestFiles.write(tmp.newFile("full.txt"),
                "/res/a.png,10,aaa,1\r\n/res/resource3/b.png,5,bbb,1\r\n/res/map60.zip,7,ccc,1\r\n"
                        + "/res/empty.png,0,ddd,1\r\n/res/../../evil,3,eee,1\r\n/res/resource2/c.png,4,fff,1\r\n");

        List<FileDetailInfo> list = data.getFileList(server);
        // With resource2 active only two entries survive; the resource3 entry, the map zip, the
        // zero-size entry and the escaping path are all dropped.
        assertEquals(List.of("/res/a.png", "/res/resource2/c.png"), paths(list));
        // A list file that does not exist yields null, not an empty list.
        assertNull(data.getFileList(new File(tmp.getRoot(), "missing.txt")));

        GlobalStatus.sResourceType = "resource3";
        // Under resource3 the resource3 entry and the map zip are kept and the resource2 one is
        // dropped, while the empty and escaping entries stay out.
        assertEquals(List.of("/res/a.png", "/res/resource3/b.png", "/res/map60.zip"), paths(new OfficialFileData().getFileList(server)));
    }

    @Test
    public void diffListKeepsChangedAndNewEntriesAndRecordsSkippedOnes() throws Exception {
        File local = TestFiles.write(tmp.newFile("local.txt"),
                "/res/same.png,10,m1,1\r\n/res/changed.png,10,old,1\r\n/res/resource3/x.png,5,old3,1\r\n");
        // same.png's server md5 has a trailing space, changed.png differs in size and md5, x.png
        // belongs to the other type, and added.png and resource3/new.png exist only on the server.
        File server = TestFiles.write(tmp.newFile("server.txt"),
                "/res/same.png,10,m1 ,1\r\n/res/changed.png,12,new,1\r\n/res/resource3/x.png,5,new3,1\r\n/res/added.png,3,n,1\r\n"
                        + "/res/resource3/new.png,4,n3,1\r\n");

        // Only changed and new entries of the active type come back, and same.png counts as
        // unchanged despite the trailing space.
        assertEquals(List.of("/res/changed.png", "/res/added.png"), paths(data.getDiffFileList(local, server)));
        // Entries of the other type are recorded instead of downloaded, existing and new alike, in
        // server order.
        assertEquals(List.of("/res/resource3/x.png", "/res/resource3/new.png"), paths(data.notDownlist));
        // The recorded new.png carries md5 0 in place of the server's n3.
        assertEquals("0", data.notDownlist.get(1).getMd5());

        File missing = new File(tmp.getRoot(), "none.txt");
        // With neither file present there is nothing to compare, and the result is null.
        assertNull(data.getDiffFileList(missing, missing));
        // With no local list every server entry counts as new, so the three resource2 entries come
        // back: same, changed and added.
        assertEquals(3, data.getDiffFileList(missing, server).size());
    }

    @Test
    public void savedListTakesCompletedEntriesAndResetsTheRestWithoutServerList() throws Exception {
        File detail = TestFiles.write(tmp.newFile("detail.txt"), "/res/a.png,10,new-a,1\r\n/res/b.png,20,new-b,1\r\n");
        File saved = tmp.newFile("saved.txt");
        // Nothing has been completed yet, so the save writes nothing and returns false.
        assertFalse(data.saveComplteDownFile(detail, saved));

        FileDetailInfo done = new FileDetailInfo();
        done.setPath("/res/a.png");
        done.setSize(11);
        done.setMd5("got-a");
        done.setStatus(2);
        // Completed entries are held in memory until the next save merges them into the detail
        // list.
        data.addInfoToCompleteList(done);
        assertTrue(data.saveComplteDownFile(detail, saved));
        // saved was empty: only the completed entry keeps real values
        assertEquals("/res/a.png,11,got-a,2\r\n/res/b.png,0,0,0\r\n", TestFiles.read(saved));

        data.addInfoToCompleteList(done);
        TestFiles.write(saved, "x");
        assertTrue(data.saveComplteDownFile(detail, saved));
        // Now the saved file already has content, so b.png keeps the detail values 20,new-b,1
        // instead of the 0,0,0 reset seen when the saved file was empty.
        assertEquals("/res/a.png,11,got-a,2\r\n/res/b.png,20,new-b,1\r\n", TestFiles.read(saved));
    }

    @Test
    public void notDownloadedEntriesAreWrittenWithMd5Zero() throws Exception {
        File server = TestFiles.write(tmp.newFile("full.txt"), "/res/a.png,10,aaa,1\r\n/res/map60.zip,7,ccc,1\r\n");
        File out = tmp.newFile("out.txt");
        // A fresh instance that never ran getFileList has nothing recorded, so nothing is written.
        assertFalse(new OfficialFileData().saveNotDownFile(server, out));

        // Under resource2 this records the map zip as not downloaded, which gives saveNotDownFile
        // something to write.
        data.getFileList(server);
        assertTrue(data.saveNotDownFile(server, out));
        // Both server entries are written back, but the map zip has its md5 replaced by 0 while
        // its size and status are kept.
        assertEquals("/res/a.png,10,aaa,1\r\n/res/map60.zip,7,0,1\r\n", TestFiles.read(out));
    }
}
