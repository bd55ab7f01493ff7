/*
 * FileProvider subclass with no added members; all behaviour is inherited.
 */
package es.landezo.gservicios.entities;

import androidx.core.content.FileProvider;

public class GenericFileProvider extends FileProvider {

}
