package com.brinera.hit.registry;

/**
 * Stand-in for a logical web app of the EPM registry: the base URL under which a product's web apps (its children)
 * answer; core/RegistryManager takes its URL as the product's URL.
 */
public class LogicalWebAppComponent extends Component {
	final String url;

	LogicalWebAppComponent(ComponentType type, String name, String url) {
		super(type, name);
		this.url = url;
	}

	public String getUrl() {
		return resolve(url);
	}
}
