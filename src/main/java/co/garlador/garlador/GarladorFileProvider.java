package co.garlador.garlador;

import androidx.annotation.Keep;
import androidx.core.content.FileProvider;

/**
 * Serves the SDK's media files to the share targets, under the authority
 * "<package>.garlador_file_provider".
 */
@Keep
public class GarladorFileProvider extends FileProvider {
}
