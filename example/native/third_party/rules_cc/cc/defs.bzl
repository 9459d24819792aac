# Stand-in for @rules_cc (not served offline): the rules Bazel's own tools load, forwarded to Bazel's built-in ones.
cc_binary = native.cc_binary
cc_library = native.cc_library
cc_proto_library = native.cc_proto_library
cc_toolchain = native.cc_toolchain
cc_toolchain_suite = native.cc_toolchain_suite
