/*
 * Updates database rows through prepared statements, one UPDATE per group of columns, each
 * matching rows by the same key column. The constructor builds the SQL text once. Each execute
 * call prepares the statements on first use, then asks the subclass through evaluateValues to fill
 * the shared key and value arrays in place. It binds those values, runs every statement in order
 * and returns the total row count. finish closes the statements, and doClose and doDestroy call it
 * before the superclass cleanup.
 */
package com.xj.anylogic.engine.connectivity;

import com.xj.anylogic.engine.internal.Messages;
import com.xj.anylogic.engine.internal.Utils;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;

public abstract class Update extends DatabaseAccessor
{
  private static final long serialVersionUID = -3689492234362554127L;

  /**
   * One SQL text per column group, in the order the groups were given.
   */
  private final String[] queries;

  /**
   * Filled by evaluateValues before each execution: keyValues[i] is the key for query i, and
   * updateValues[i] has one slot per column of group i.
   */
  private final Object[] keyValues;
  private final Object[][] updateValues;

  /**
   * Prepared on first execute and kept until finish; transient, so a deserialized instance
   * prepares them again.
   */
  private transient PreparedStatement[] statements = null;

  private transient String toString = null;


  /**
   * For table T, key id and groups {a,b} and {c}, it builds UPDATE T SET a = ?, b = ? WHERE id = ?
   * and UPDATE T SET c = ? WHERE id = ?. Each column name and the key are wrapped in the
   * database's bracket strings, while the table name is not.
   */
  public Update(String name, Database database, String table, String keyColumn, String[][] columns)
  {
    super(name, database, true);

    ensureProfessionalVersion();

    if ((table == null) || (table.length() == 0))
      throw new IllegalArgumentException(String.format(Messages.Update_errorNoTable, name));
    if ((keyColumn == null) || (keyColumn.length() == 0))
      throw new IllegalArgumentException(String.format(Messages.Update_errorInvalidSkipTokensN, name));
    if ((columns == null) || (columns.length == 0))
      throw new IllegalArgumentException(String.format(Messages.Update_errorNoColumnsToUpdate, name));

    StringBuilder sb = new StringBuilder();
    queries = new String[columns.length];
    keyValues = new Object[columns.length];
    updateValues = new Object[columns.length][];

    for (int i = 0; i < columns.length; i++)
      {
        String[] columnArray = columns[i];
        if ((columnArray == null) || (columnArray.length == 0))
          throw new IllegalArgumentException(String.format(Messages.Update_errorInvalidColumnsToUpdate, name));
        updateValues[i] = new Object[columnArray.length];

        // One builder is reused: each group resets it to "UPDATE " before appending.
        sb.replace(0, sb.length(), "UPDATE ");
        sb.append(table).append(" SET ");
        for (int k = 0; k < columnArray.length; k++)
          {
            sb.append(database.bracketOpen).append(columnArray[k]).append(database.bracketClose);
            sb.append(" = ?");
            if ((k + 1) < columnArray.length)
              sb.append(", ");
          }
        sb.append(" WHERE ").append(database.bracketOpen).append(keyColumn).append(database.bracketClose);
        sb.append(" = ?");

        queries[i] = sb.toString();
      }
  }


  @Override
  protected String getObjectTypeName()
  {
    return "Update";
  }

  /**
   * Subclasses write the current key and column values into the given arrays; their lengths are
   * fixed by the constructor and must not be replaced.
   */
  public abstract void evaluateValues(Object[] keyValues, Object[][] updateValues);

  public int execute()
  {
    ensureNotDestroyed();

    if (statements == null)
      {
        statements = new PreparedStatement[queries.length];
        int i = 0;
        // Statements are prepared lazily once and then reused until finish; a failure drops the
        // partly filled array so the next call prepares again.
        while (i < queries.length)
          try
            {
              statements[i] = database.getConnectionInternal().prepareStatement(queries[i]);
              i++;
            }
          catch (SQLException e)
            {
              statements = null;
              throw new RuntimeException(String.format(Messages.Update_errorCouldntPrepareStatement, queries[i]), e);
            }
      }

    evaluateValues(keyValues, updateValues);

    int updateCount = 0;
    int i = 0;
    try
      {
        while (i < statements.length)
          {
            PreparedStatement ps = statements[i];
            // Parameters are numbered from 1 in column order, and the key always takes the last
            // slot; for group {a,b} that is a = 1, b = 2, key = 3.
            int n = 1;
            Object valueArray[] = updateValues[i];
            for (int j = 0; j < valueArray.length; j++)
              {
                Object value = valueArray[j];
                // Plain java.util.Date values are sent as Timestamp so that the time of day is
                // kept, while a Timestamp is passed unchanged.
                if ((value instanceof Date) && !(value instanceof Timestamp))
                  {
                    Date d = (Date) value;
                    value = new Timestamp(d.getTime());
                  }
                ps.setObject(n++, value);
              }
            ps.setObject(n++, keyValues[i]);

            // Statements run one after another, and rows updated by earlier statements stay
            // updated if a later one throws.
            updateCount += ps.executeUpdate();
            i++;
          }
      }
    catch (SQLException e)
      {
        throw new RuntimeException(Messages.Update_errorCouldntExecute, e);
      }

    return updateCount;
  }

  /**
   * Leaves the statements null even when closing fails, so the next execute prepares new ones.
   */
  public void finish()
  {
    if (statements != null)
      try
        {
          for (PreparedStatement ps : statements)
            ps.close();
        }
      catch (SQLException e)
        {
          throw new RuntimeException(Messages.Update_errorCouldntClose, e);
        }
      finally
        {
          statements = null;
        }
  }

  @Override
  protected final void doClose()
  {
    // Statements are closed before the superclass cleanup runs.
    finish();
    super.doClose();
  }

  @Override
  protected void doDestroy()
  {
    finish();
    super.doDestroy();
  }

  @Override
  public String toString()
  {
    if (toString == null)
      {
        // The capacity is an estimate based on the first query's length; the constructor ensures
        // at least one query exists.
        StringBuilder sb = new StringBuilder(queries.length * queries[0].length());
        for (int i = 0; i < queries.length; i++)
          {
            sb.append(queries[i]);
            if (i + 1 < queries.length)
              sb.append(Utils.LINE_SEPARATOR);
          }
        toString = sb.toString();
      }
    return toString;
  }

}
