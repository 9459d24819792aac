/*
 * Declares the brake design as a single named Design value.
 */
package brake.design

import ai.melrora.stig.metamodels.highway.Design

val brakeDesign = Design(name = "Brake design", description = "Pressure controller with two redundant channels.")
