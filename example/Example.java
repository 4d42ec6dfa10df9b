/*
 * Demonstrates the request helpers against one URL given as the first argument. It sends a GET
 * with encoded query arguments and a HEAD for the content length. It then downloads the URL into
 * target/download with a progress callback, using index.html when the URL path yields no file
 * name.
 */
import com.quameria.network.ArgMap;
import com.quameria.network.CommonRequest;
import com.quameria.network.FileRequest;
import com.quameria.network.Network;
import com.quameria.network.ProgressiveRequest;

/**
 * 示例: 带查询参数的 GET、读取 Content-Length、带进度下载到 target/download/
 */
public class Example {

    public static void main(String[] args) throws Exception {
        String url = args[0];
        String body = CommonRequest.get(ArgMap.of("q", "a b", "lang", "zh-CN").toURL(url)).timeout(5000).asString();
        System.out.println("body length: " + body.length());
        System.out.println("Content-Length: " + FileRequest.head(url).length());
        String fileName = Network.uriFileName(url);
        if (fileName.isEmpty()) {
            fileName = "index.html";
        }
        ProgressiveRequest.get(url, (length, total, now) -> {
            // The callback receives the content length, the bytes written so far and the bytes in
            // this chunk, so this prints written / length.
            System.out.printf("download %d / %d bytes (+%d)%n", total, length, now);
            return true;
        }).toFile("target/download", fileName);
        System.out.println("saved target/download/" + fileName);
    }
}
