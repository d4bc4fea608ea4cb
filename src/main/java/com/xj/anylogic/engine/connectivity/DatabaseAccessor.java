/*
 * Base for objects that work through a Database. The constructor rejects a null database and
 * applet mode, then optionally registers with it, so the database's disconnect calls doClose and
 * its destroy calls destroy on each accessor. doDestroy unregisters again, and the database field
 * is transient, so Database.readObject restores it through setDatabase.
 */
package com.xj.anylogic.engine.connectivity;

import com.xj.anylogic.engine.internal.License;
import com.xj.anylogic.engine.internal.Messages;
import com.xj.anylogic.engine.internal.Utils;

abstract class DatabaseAccessor extends ConnectivityBase {
    private static final long serialVersionUID = -2426685699463608661L;

    protected transient Database database;

    protected DatabaseAccessor(String caption, Database database, boolean register) {
        super(caption);
        if (database == null)
            throw new IllegalArgumentException(String.format(Messages.DatabaseAccessor_errorNoDatabase, caption));
        this.database = database;

        // Not supported in applet mode
        if (database.owner.getPresentation() != null
                && database.owner.getPresentation().getMode() == 1) {
            throw Utils.dropStack(new RuntimeException(Messages.Database_errorNotSupportedInAppletMode));
        }
        // An unregistered accessor is neither closed nor destroyed by the database.
        if (register)
            database.register(this);
    }

    final Database getDatabase() {
        return database;
    }

    final void setDatabase(Database db) {
        database = db;
    }

    protected void doClose() {
        // nothing to close by default
    }

    @Override
    protected void doDestroy() {
        // Database.unregister checks the last entry first, so the reverse-order destroy in
        // Database.doDestroy removes each accessor without a search.
        database.unregister(this);
    }

    protected void ensureProfessionalVersion() {
        // This check fails when the owner is null or the license's pro part is zero.
        if (database.owner == null
                || ((License) database.owner.getEngine().getVMethods()).getProEditionPart() == 0) {
            RuntimeException ex = new RuntimeException(String.format(Messages.objectIsPro, getObjectTypeName()));
            StackTraceElement[] stackTrace = ex.getStackTrace();
            // Keeps only the last frame of the trace.
            ex.setStackTrace(stackTrace.length > 0 ? new StackTraceElement[] { stackTrace[stackTrace.length - 1] }
                    : stackTrace);
            database.unregister(this); // a refused object does not stay with the database
            throw ex;
        }
    }
}
