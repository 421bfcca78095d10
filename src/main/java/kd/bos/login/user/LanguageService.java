/*
 * Loads the enabled-language list for one account from that tenant's own database. The single
 * static method looks up the tenant's connection properties, runs one fixed query and turns each
 * row into a Language. Any failure is rethrown as a KDException, and the database resources are
 * released afterwards.
 */
package kd.bos.login.user;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.dc.utils.MCDBUtil;
import kd.bos.dc.utils.SQLUtils;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.model.Language;
import kd.bos.login.utils.BooleanUtils;
import kd.bos.login.utils.LoginUtils;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.StringUtils;

public class LanguageService {
    private static Log logger = LogFactory.getLog(LanguageService.class);

    /**
     * Reads the enabled languages from the tenant database of the given account. It returns an
     * empty list when there are no usable rows, and never null.
     */
    public static List<Language> getAllLanguage(Account currentAccount) {

        List<Language> returnList = new ArrayList<Language>();
        // create connection
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            Properties dataBaseProperties = AccountUtils.getTenantDBInfo(currentAccount);
            if (dataBaseProperties == null) {
                logger.error(ErrorMessage.DB_GET_ERROR);
                // A missing tenant database setting ends here with configNotFound, before any
                // connection is opened.
                throw new KDException(BosErrorCode.configNotFound, ErrorMessage.DB_GET_ERROR);
            } else {
                conn = MCDBUtil.getConnection(dataBaseProperties);
                // The query has no WHERE or ORDER BY, so every row is read in whatever order the
                // database returns.
                String sql = "select t.fnumber,t.fisdefault,t.fname from T_INT_EnabledLanguage t";

                stmt = conn.prepareStatement(sql);
                rs = stmt.executeQuery();
                while (rs.next()) {

                    // Rows with a null or empty fname are skipped.
                    if (StringUtils.isNotEmpty(rs.getString("fname"))) {
                        Language language = new Language();
                        language.setName(rs.getString("fname"));
                        language.setNumber(rs.getString("fnumber"));
                        // fisdefault is stored as text and converted by BooleanUtils.
                        language.setDefault(BooleanUtils.getBoolean(rs.getString("fisdefault")));
                        returnList.add(language);
                    }
                }
            }
        } catch (ClassNotFoundException e) {
            logger.error(e);
            throw new KDException(e, BosErrorCode.cannotLoadBeanClass, ErrorMessage.DB_DRIVER_ERROR);
        } catch (SQLException e) {
            logger.error(e);
            // The message is DB_INTRA_ERROR, then LoginUtils.SPLIT_SIGN, then the stack trace text
            // of the SQL error.
            throw new KDException(e, BosErrorCode.sQLConnection,
                    ErrorMessage.DB_INTRA_ERROR + LoginUtils.SPLIT_SIGN + ExceptionUtils.getExceptionStackTraceMessage(e));
        } catch (KDException e) {
            // This rethrows the configNotFound error as it is, so the general catch below does not
            // wrap it again under sQLConnection.
            throw e;
        } catch (Exception e) {
            logger.error(e);
            throw new KDException(e, BosErrorCode.sQLConnection,
                    ErrorMessage.DB_INTRA_ERROR + LoginUtils.SPLIT_SIGN + ExceptionUtils.getExceptionStackTraceMessage(e));
        } finally {
            // Closes the result set, statement and connection on every path, including thrown
            // exceptions.
            SQLUtils.cleanup(rs, stmt, conn);
        }

        // This is reached only when no exception was thrown, for example with an empty list when
        // the table has no rows.
        return returnList;

    }
}
