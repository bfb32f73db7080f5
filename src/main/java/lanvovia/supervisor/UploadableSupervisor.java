/*
 * Adds multipart/form-data handling to request parsing: multipart bodies are read with Commons
 * FileUpload into a RequestParameter, and all other requests go to the superclass. The size limit
 * comes from the source page of the parsed path, and a body over that limit becomes an
 * ExceptionTooLong.
 */
package lanvovia.supervisor;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadBase;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

/**
 * multipart/form-data(ファイルのアップロード)を受け付けるスーパーバイザです。
 * 遷移元ページの{@link lanvovia.Page#getUploadMaxBytes()}を超える要求には413を返します。
 */
public abstract class UploadableSupervisor extends Supervisor {
    @Override
    RequestParameter parseRequest(HttpServletRequest request, PathData p) throws Exception {
        if (!ServletFileUpload.isMultipartContent(request))
            return super.parseRequest(request, p);
        ServletFileUpload upload = new ServletFileUpload(new DiskFileItemFactory());
        // Commons FileUpload treats -1 as no limit, so a request without a known source page has
        // no size limit.
        upload.setSizeMax(p == null || p.from == null ? -1 : p.from.getUploadMaxBytes());
        // Form fields are decoded with the request's encoding, or with UTF-8 when the request
        // declares none.
        String enc = request.getCharacterEncoding() == null ? "UTF-8" : request.getCharacterEncoding();
        List<FileItem> list;
        try {
            list = upload.parseRequest(request);
        } catch (FileUploadBase.SizeLimitExceededException e) {
            throw new ExceptionTooLong(e);
        }
        RequestParameter ret = new RequestParameter();
        for (FileItem f : list) {
            if (f.isFormField())
                ret.addItem(f.getFieldName(), f.getString(enc));
            else
                ret.addItem(f.getFieldName(), f.getName(), f.get());
            // Deleting each item frees any temporary storage that DiskFileItemFactory used for it
            // once its content has been copied.
            f.delete();
        }
        return ret;
    }
}
