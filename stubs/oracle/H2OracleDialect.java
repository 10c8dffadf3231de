// Stand-in for Oracle on H2: Hibernate's Oracle dialect, reading an untyped NULL column as Oracle reports it.
package oracle;

import java.sql.Types;

import org.hibernate.dialect.Oracle10gDialect;
import org.hibernate.type.StandardBasicTypes;

/**
 * Oracle 把查询列表中的 NULL 报为 VARCHAR2, H2 报为 NULL 类型(0), 原生SQL查询(如数据视图未绑定的列)读取时按字符串处理
 */
public class H2OracleDialect extends Oracle10gDialect {

	public H2OracleDialect() {
		// Oracle10gDialect itself maps no Hibernate type to JDBC type 0.
		registerHibernateType(Types.NULL, StandardBasicTypes.STRING.getName());
	}
}
