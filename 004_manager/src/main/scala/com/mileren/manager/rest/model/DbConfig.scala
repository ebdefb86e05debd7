/*
 * Database connection settings: where to fetch the driver by Maven coordinates, plus the
 * connection string, credentials and a row limit.
 */
package com.mileren.manager.rest.model

import scala.beans.BeanProperty

/**
 * Every field is an Option, so any setting may be absent; BeanProperty adds getters such as
 * getRowLimit that return the Option itself.
 */
case class DbConfig(
                           @BeanProperty driverClass: Option[ String ],
                           @BeanProperty mavenGroupId: Option[ String ],
                           @BeanProperty mavenArtifactId: Option[ String ],
                           @BeanProperty mavenVersion: Option[ String ],
                           @BeanProperty connectionString: Option[ String ],
                           @BeanProperty user: Option[ String ],
                           @BeanProperty password: Option[ String ],
                           @BeanProperty rowLimit: Option[ Int ]
                         ) {
}
