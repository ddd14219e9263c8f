package upload;

import com.ixreza.agent.android.comm.transfer.UploadDataRequestBean;
import com.google.gson.reflect.TypeToken;

import java.util.List;

/**
 * 上传请求数据的token
 * <p>
 */
public final class UploadRequestListToken extends TypeToken<List<UploadDataRequestBean>> {
}
