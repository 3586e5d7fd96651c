function __jsEvalReturn() {
  return {
    init: async () => {},
    home: async () => JSON.stringify({class: []}),
    category: async () => { for (;;) {} },
    detail: async () => JSON.stringify({list: []}),
    search: async () => JSON.stringify({list: []}),
  };
}
