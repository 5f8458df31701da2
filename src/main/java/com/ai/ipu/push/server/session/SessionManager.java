package com.ai.ipu.push.server.session;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Process-wide session registry keyed by account, with a reverse index from channel session id to
 * account. Each map is synchronised on its own.
 */
public class SessionManager implements SessionStore
{

    private static Map<String, PushSession> sessionsByAccount = Collections.synchronizedMap(new HashMap<String, PushSession>());    // account,session

    private static Map<String, String> accountsBySessionId = Collections.synchronizedMap(new HashMap<String, String>());            // sessionId,account

    private static final AtomicInteger sessionCount = new AtomicInteger(0);

    private static SessionStore instance;

    private SessionManager()
    {

    }

    /**
     * Lazy singleton without locking; concurrent first calls can create separate instances, though
     * they share the static maps.
     */
    public static SessionStore getInstance()
    {
        if (instance == null)
        {
            instance = new SessionManager();
        }
        return instance;
    }

    @Override
    public void addSession(String account, PushSession session)
    {
        // Only one session is kept per account; a new one replaces the old one and its reverse
        // mapping.
        if (this.getSession(account) != null)
        {
            this.removeSession(account);
        }
        // A null session still removes any existing session for the account but adds nothing.
        if (session != null)
        {
            session.setAccount(account);
            sessionsByAccount.put(account, session);
            accountsBySessionId.put(session.getSessionId(), account);
            sessionCount.incrementAndGet();
        }

    }

    @Override
    public PushSession getSession(String key)
    {
        return sessionsByAccount.get(key);
    }

    @Override
    public void removeSession(String key)
    {
        PushSession session = sessionsByAccount.remove(key);
        if (session != null)
        {
            accountsBySessionId.remove(session.getSessionId());
            sessionCount.decrementAndGet();
        }
    }

    @Override
    public Collection<PushSession> getSessions()
    {
        // This is a live view of the map, not a copy; later changes to the map show up in it.
        return sessionsByAccount.values();
    }

    @Override
    public boolean removeIfSessionMatches(String account)
    {
        boolean flag = false;
        // The session is removed from the main map before the check, so it is gone whichever
        // branch runs; its reverse mapping goes only while it still names this account.
        PushSession session = sessionsByAccount.remove(account);
        if (session != null)
        {
            sessionCount.decrementAndGet();
        }
        if (session != null && account.equals(accountsBySessionId.get(session.getSessionId())))
        {
            accountsBySessionId.remove(session.getSessionId());
            flag = true;
        }
        else
        {
            removeSession(account);
            flag = false;
        }
        return flag;
    }
}
