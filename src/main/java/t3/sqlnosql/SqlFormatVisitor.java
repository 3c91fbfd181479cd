/*
 * Declares one callback per SQL format, each returning an Object, so callers supply separate
 * behaviour for every format.
 */
package t3.sqlnosql;

/**
 * One method per SQL format; see SqlFormat.visit.
 */
public interface SqlFormatVisitor {

    Object visitMySql();

    Object visitMySql57();

    Object visitMsSql();

    Object visitMsSql2016();

    Object visitOracle();

    Object visitOracle12c();

    Object visitOracle12cR2();

    Object visitPostgres();

    Object visitPostgres92();

    Object visitSybase();

    Object visitDb2();

}
