/*
 * Contract for a session registry keyed by account: add, look up, list and remove sessions,
 * including conditional removal.
 */
package com.ai.ipu.push.server.session;

import java.util.Collection;

public interface SessionStore
{
    public void addSession(String key, PushSession session);
    
    public PushSession getSession(String key);
    
    public void removeSession(String key);
    
    public Collection<PushSession> getSessions();

    public boolean removeIfSessionMatches(String account);
}
