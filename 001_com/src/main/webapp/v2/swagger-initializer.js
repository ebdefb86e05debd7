// Swagger UI (the org.webjars:swagger-ui files served under /v2) on the REST API's description.
window.onload = function() {
  window.ui = SwaggerUIBundle({
    url: "/v2/api-docs",
    dom_id: '#swagger-ui',
    presets: [SwaggerUIBundle.presets.apis, SwaggerUIStandalonePreset],
    layout: "StandaloneLayout"
  });
};
