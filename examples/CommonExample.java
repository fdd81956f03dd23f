/*
 * Builds one instance of each common DTO, sets a few fields and prints each one through its
 * toString. It then walks the DataBaseType constants in declaration order and prints each with its
 * descriptor.
 */
import com.ixvifen.bcidaas.common.query.Treeable;
import com.ixvifen.bcidaas.common.upgrade.DataBaseType;
import com.ixvifen.bcidaas.common.upgrade.DatabaseInfoDto;
import com.ixvifen.bcidaas.common.upgrade.EntSchemaUpgradeResultDto;
import com.ixvifen.bcidaas.common.upgrade.MigrationInfoDto;

import java.sql.Timestamp;
import java.util.List;

/**
 * Builds the common DTOs, reads DataBaseType's descriptors and prints what they hold.
 * Run after the build: java -cp target/classes examples/CommonExample.java
 */
public class CommonExample {
    public static void main(String[] args) {
        Treeable tree = new Treeable();
        tree.setParentId("root");
        System.out.println(tree);

        DatabaseInfoDto info = new DatabaseInfoDto();
        info.setVersion("1.2");
        info.setBaseline("1.0");
        // Two default-constructed MigrationInfoDto instances; List.of gives an immutable list of
        // exactly two entries.
        info.setScripts(List.of(new MigrationInfoDto(), new MigrationInfoDto()));
        info.setSuccess(true);
        System.out.println(info);

        // The eight arguments are positional. new Timestamp(0) is the epoch instant.
        EntSchemaUpgradeResultDto result = new EntSchemaUpgradeResultDto("s1", "tenant_1", "users", "ECS", 3,
                "V1_2__users.sql", new Timestamp(0), 1);
        System.out.println(result);

        // values() returns a new array each call, in declaration order.
        for (DataBaseType type : DataBaseType.values()) {
            System.out.println(type + " -> " + type.getDescriptor());
        }
    }
}
