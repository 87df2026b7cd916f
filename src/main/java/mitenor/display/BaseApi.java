/*
 * Gives Api implementations empty connect and disconnect, so subclasses override them only when
 * needed.
 */
package mitenor.display;

import com.teltetix.androidkit.mitenor.Api;

public abstract class BaseApi implements Api {
    @Override
    public void connect() {

    }

    @Override
    public void disconnect() {

    }
}
