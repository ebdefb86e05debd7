// Stand-in for the grid platform's QuiesceRequest.
package org.ralrario.admin.quiesce;

public class QuiesceRequest {
    private final String description;
    public QuiesceRequest(String description) { this.description = description; }
    public String getDescription() { return description; }
}
