package kd.eafc.aruse.formplugin.judicial;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import host.Runner;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.eafc.common.util.EafcUtil;

/** The rules the pilot export and the upload rest on. */
class PilotRulesTest {

    private static List<String> month(String day) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        return Arrays.stream(EafcUtil.getStartAndEndDateByMonth(Runner.date(day))).map(format::format).collect(Collectors.toList());
    }

    @Test
    void aPeriodCoversItsWholeMonth() {
        assertEquals(List.of("2024-02-01 00:00:00.000", "2024-02-29 23:59:59.999"), month("2024-02-15 10:30"));
        assertEquals(List.of("2023-12-01 00:00:00.000", "2023-12-31 23:59:59.999"), month("2023-12-31"));
    }

    @Test
    void anUploadThatKeepsTheExistingFileGoesBesideIt() throws IOException {
        FileService service = FileServiceFactory.getAttachmentFileService();
        String path = "/t/" + UUID.randomUUID() + "/a.pdf";
        service.upload(new FileItem("a.pdf", path, new ByteArrayInputStream(new byte[]{1})));
        FileItem again = new FileItem("a.pdf", path, new ByteArrayInputStream(new byte[]{2}));
        again.setCreateNewFileWhenExists(true);
        assertEquals(path.replace("a.pdf", "a(1).pdf"), service.upload(again));
        assertEquals(1, service.getInputStream(path).read());
    }
}
