/*
 * Bundles the user agent, OS and device parsed from one string.
 */
package UAparser

case class Client(userAgent: UserAgent, os: OS, device: Device)
