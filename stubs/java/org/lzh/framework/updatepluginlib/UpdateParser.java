// Stand-in for UpdatePlugin (org.lzh.framework.updatepluginlib): reads the update server's answer.
package org.lzh.framework.updatepluginlib;

public interface UpdateParser {

    Update parse(String response) throws Exception;
}
